package telvabex.common.rest;

/**
 * Exception carrying a status and optional error data to be included in the reply
 */
public class ServiceException extends Exception {
    static final long serialVersionUID = 0;
    
    private String status;
    private Object errorData;

    /**
     * The status is stored as given, without checking. With this form, getErrorData returns null.
     */
    public ServiceException(String status, String message) {
        super(message);

        this.status = status;
        this.errorData = null;
    }
    
    public ServiceException(String status, String message, Object errorData) {
        super(message);

        this.status = status;
        this.errorData = errorData;
    }

    public String getStatus() {
        return status;
    }

    public Object getErrorData() {
        return errorData;
    }
}
