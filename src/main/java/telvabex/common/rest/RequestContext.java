package telvabex.common.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Per-request state parsed from the path, laid out as servlet path, then API version, then
 * endpoint, then selectors.
 */
public class RequestContext {
	
	/** GET method  */
	public static final int		METHOD_GET		= 1;
	/** POST method  */
	public static final int		METHOD_POST		= 2;
    /** PUT method */
    public static final int METHOD_PUT = 3;
    /** DELETE method */
    public static final int METHOD_DELETE = 4;
	
	private ServletContext context;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private int requestMethod;
	private String[] pathElements;
	private Map<String, String[]> parameters;
	private int apiVersion;
	private String requestEndpoint;
	private String firstSelector;
	private String rootUrl;
	private String postData;

	
	/**
	 * Constructor
	 * 
	 * @param servletContext Servlet context
	 * @param requestMethod Request method (see METHOD_XX globals)
	 * @param request HTTP request object
	 * @param response HTTP response object
	 * @throws Exception 
	 */
	public RequestContext(ServletContext servletContext, int requestMethod, HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.context = servletContext;
		this.request = request;
		this.response = response;
		this.requestMethod = requestMethod;
		
		// Get the REST root URL by finding the part that has been stripped out.
		String servletpath = this.request.getServletPath();
		String requestUri = this.request.getRequestURI();
		// Example: URI "/catdv/api/4/clips/12" with servlet path "/api" gives rootUrl "/catdv". If
		// the servlet path is not in the URI, rootUrl is the whole URI.
		int servletPathIndex = requestUri.indexOf(servletpath);
		rootUrl = servletPathIndex != -1 ? requestUri.substring(0, servletPathIndex)
				: requestUri;

		// Chop path into elements
		String pathInfo = request.getPathInfo();
		if (pathInfo != null) {
            // Drops the leading "/" before splitting. Example: "/4/clips/12" gives version 4 and
            // pathElements ["clips", "12"].
            String[] rawPathElements = pathInfo.substring(1).split("/");
            try {
                apiVersion = Integer.parseInt(rawPathElements[0]);
            }
            catch(NumberFormatException ex) {
                // RESTService answers this with 500, since it is not one of the exception types it
                // maps.
                throw new RuntimeException("Missing API version number.");
            }
            // pathElements leaves out the version, so element 0 is the endpoint.
            this.pathElements = new String[rawPathElements.length - 1];
            System.arraycopy(rawPathElements, 1, this.pathElements, 0, rawPathElements.length - 1);

			// parameters and postData stay null here and are loaded on first use.
			requestEndpoint = pathElements.length > 0 ? pathElements[0] : null;
			
			// Set the first selector as a convenience
            firstSelector = (pathElements.length > 1) ? pathElements[1]
                    : null;
		}
	}


    /**
     * Constructor with already chopped up path and parameters. No response object.
     * 
     * @param servletContext Servlet context
     * @param request HTTP request object
     * @param requestMethod Request method (see METHOD_XX globals)
     * @param apiVersion specified API version
     * @param pathElements Chopped up path elements
     * @param parameters Parameters passed in request
     */
    public RequestContext(ServletContext servletContext, HttpServletRequest request, 
    		int requestMethod, int apiVersion, String[] pathElements, Map<String, String[]> parameters) {
        // No response object. Parameter keys must already be lower case, because getParameter
        // looks names up lower-cased.
        this.context = servletContext;
        this.request = request;
        this.requestMethod = requestMethod;
        this.parameters = parameters;
        this.apiVersion = apiVersion;
        this.pathElements = pathElements;
        requestEndpoint = pathElements[0];
        
        // Set the first selector as a convenience
        firstSelector = (pathElements.length > 1) ? pathElements[1]
                : null;
        // Being non-null, this stops getPostData from reading the request body.
        postData = "";
    }

	
	/**
	 * @return Return the HTTP Servlet request object for this request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return Return the HTTP Servlet response object for this request
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	public int getRequestMethod() {
		return requestMethod;
	}
	
	public int getApiVersion() {
		return apiVersion;
	}
	
	/**
	 * @return Return the servlet context for this application
	 */
	public ServletContext getServletContext() {
		return context;
	}

	/**
	 * @return the first path element after the API version
	 */
	public String getRequestEndpoint() {
		return requestEndpoint;
	}

	/**
	 * @return array of path elements of this requests endpoint
	 */
	public String[] getPathElements() {
		return pathElements;
	}

	/**
	 * @param i Selector number (first = 0)
	 * @return element value, or null if out of range.
	 */
	public String getSelector(int i) {
		// Selector 0 is pathElements[1], because element 0 is the endpoint. Example: ["clips",
		// "12", "media"] with i = 1 gives "media".
		return (pathElements.length > i+1) ? pathElements[i+1] : null;
	}

	// /////////////// Convenience methods ////////////////////////

	/**
	 * @return First value of "simple path" selector
	 */
	public String getFirstSelector() {
		return firstSelector;
	}

	
    /**
     * @return First value of "simple path" selector as an integer. Null if there is no selector
     */
    public Integer getFirstSelectorAsInteger() {
        // A non-numeric selector throws NumberFormatException, a subclass of
        // IllegalArgumentException, so RESTService replies 400.
        return (firstSelector != null) ? Integer.valueOf(Integer.parseInt(firstSelector)) : null;
    }
    
	/**
	 * @return HTTP parameters for this request (names are lowered cased)
	 */
	public Map<String, String[]> getParameters() {
		// A context from the first constructor builds them here as on getParameter's first lookup.
		if (parameters == null) {
			parameters = convertToCaseInsensitiveParameterMap(request.getParameterMap());
		}
		return parameters;
	}
	
	
	/**
	 * Get the first parameter value with the specified parameter name.
	 * 
	 * @param parameterName Name of parameter
	 * @return First value of the named parameter.
	 */
	public String getParameter(String parameterName) {
		if (parameters == null) {
			// Built on the first lookup. Only the first value of each name is returned; names that
			// differ only in case overwrite each other.
			parameters = convertToCaseInsensitiveParameterMap(request.getParameterMap());
		}
		String[] values = parameters.get(parameterName.toLowerCase());
		return (values != null) ? values[0] : null;
	}
	
	public Integer getIntegerParameter(String parameterName) {
		String paramValue = getParameter(parameterName);
		// Same NumberFormatException, and so 400, as getFirstSelectorAsInteger.
		return (paramValue != null) ? Integer.valueOf(Integer.parseInt(paramValue)) : null;
	}

	public int getIntegerParameter(String parameterName, int defaultValue) {
		String paramValue = getParameter(parameterName);
		return (paramValue != null) ? Integer.parseInt(paramValue) : defaultValue;
	}

	public Boolean getBooleanParameter(String parameterName) {
		String paramValue = getParameter(parameterName);
		// Only "true" in any case, or "1", counts as true; any other value that is present gives
		// false, not null.
		return (paramValue != null) ? Boolean.valueOf(paramValue.equalsIgnoreCase("true") || paramValue.equals("1")) : null;
	}
	
	public boolean getBooleanParameter(String parameterName, boolean defaultValue) {
		String paramValue = getParameter(parameterName);
		return (paramValue != null) ? paramValue.equalsIgnoreCase("true") || paramValue.equals("1") : defaultValue;
	}

	/**
	 * Check that the specified parameter name exists, and return its value. If
	 * it isn't present, throw an exception.
	 * 
	 * @param parameterName Name of mandatory parameter
	 * @return String value of parameter
	 * @throws ServiceException if parameter not found
	 */
	public String getMandatoryParameter(String parameterName) throws ServiceException {
		String value = getParameter(parameterName);
		if (value == null) {
			throw new ServiceException("ERROR", "Missing parameter '" + parameterName + "'");
		}
		return value;
	}

	/**
	 * Check that the specified mandatory parameter name exists, and return that
	 * parameter value as an integer.
	 * 
	 * @param parameterName Name of mandatory parameter
	 * @return Integer value of parameter value
	 * @throws ServiceException if parameter not found, or is not an integer.
	 */
	public int getMandatoryIntParameter(String parameterName) throws ServiceException {
		String value = getParameter(parameterName);
		if (value == null) {
			throw new ServiceException("ERROR", "Missing parameter '" + parameterName + "'");
		}
		int intValue = 0;
		try {
			intValue = Integer.parseInt(value);
		}
		catch(NumberFormatException ex) {
			throw new ServiceException("ERROR", "Number format error in parameter '" + parameterName + "'");
		}
		return intValue;
	}

	
	/**
	 * @return String of Data that was posted as part of a HTTP POST
	 * @throws IOException
	 */
	public String getPostData() throws IOException {
		// The body reader can be consumed only once, so the result is cached. Every line gets "\n"
		// appended, so CRLF becomes LF and there is always a trailing newline.
		if (postData == null) {
			BufferedReader reader = request.getReader();
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			postData = sb.toString();
		}
		return postData;
	}

	
	/**
	 * @return The root path of the service, i.e. the part of the request URI
	 *         before the servlet path. E.g. /catdv
	 */
    public String getRootURL() {
		return rootUrl;
	}
	
	/**
	 * @return The request path relative to the ROOT URL, without any path
	 *         parameters (after ';')
	 */
	public String getRequestURI() {
		String uri = request.getRequestURI();
		int semiColonIndex = uri.indexOf(';');
		if (semiColonIndex != -1) {
			uri = uri.substring(0, semiColonIndex);
		}
		
		// Example: "/catdv/api/4/clips;a=1" with rootUrl "/catdv" gives "/api/4/clips".
		return uri.substring(rootUrl.length());
	}

	/**
	 * @return The full request URI, including the query string (including
	 *         ROOT URL)
	 */
	public String getRawRequestURL() {
		String url = request.getRequestURI();
		String queryString = request.getQueryString();
		if (queryString != null && queryString.length() > 0) {
			url += "?" + queryString;
		}
		return url;
	}


	/**
	 * RESTService calls this after every request; it does nothing here and is for subclasses to
	 * release resources.
	 */
	public void dispose() {
	}
	

	/**
	 * Convert parameter map to a case-insensitive map.
	 * 
	 * @param parameterMap Original parameter map from HTTP request
	 * @return Map with lower-case keys
	 */
	private Map<String, String[]> convertToCaseInsensitiveParameterMap(Map<String, String[]> parameterMap) {
		Map<String, String[]> caseInsensitiveMap = new HashMap<String, String[]>();
		for(String key: parameterMap.keySet()) {
			caseInsensitiveMap.put(key.toLowerCase(), parameterMap.get(key));
		}
		return caseInsensitiveMap;
	}

}
