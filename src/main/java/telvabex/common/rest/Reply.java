/*
 * Reply envelope with a status string, an error message and a data payload. The two error
 * constructors store the given code as status. The data constructor sets status to OK and leaves
 * errorMessage null. errorMessage carries DoNotSerializeIfNull.
 */
package telvabex.common.rest;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class Reply {
	
	// Status values
	public static final String	STATUS_OK						= "OK";
	public static final String	STATUS_ERROR					= "ERROR";
	public static final String	STATUS_AUTHENICATION_REQUIRED	= "AUTH";
    public static final String STATUS_MODIFIED = "MODIFIED";
	
	public static final String MSG_AUTHENICATION_REQUIRED = "Authentication Required";
	
	public String status;
	@DoNotSerializeIfNull
	public Object errorMessage;
    public Object data;

    public Reply(String errorCode, String errorMessage) {
        this.status = errorCode;
        this.errorMessage = errorMessage;
        this.data = null;
    }

    /**
     * Error reply that also carries a payload in data, for example details alongside the message.
     */
    public Reply(String errorCode, String errorMessage, Object errorData) {
        this.status = errorCode;
        this.errorMessage = errorMessage;
        this.data = errorData;
    }

    public Reply(Object data) {
        this.status = STATUS_OK;
        this.data = data;
    }
}
