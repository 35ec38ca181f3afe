package telvabex.common.rest;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet: each HTTP method goes to processRequest, which builds a context, picks a handler
 * and maps exceptions to HTTP status codes.
 */
public abstract class RESTService<T extends RequestContext> extends HttpServlet {
	
	private static final String ERROR_MSG = "An error occurred while processing request.";

	private static final long	serialVersionUID	= 1L;

	/**
	 * Static, so it is shared by every instance and thread. It holds the text of the last
	 * unexpected exception, so a repeat prints one line instead of a stack trace.
	 */
	private static String lastException = null;

	/**
	 * Read once per servlet instance. When true, 404, 400, 501 and 500 replies carry a generic
	 * message; 403 and 410 always send the exception message.
	 */
	private boolean suppressErrorDetails = Boolean.getBoolean("rest.suppressErrorDetails");

	/**
	 * Handle HTTP GET
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		processRequest(RequestContext.METHOD_GET, request, response);
	}

	/**
	 * Handle HTTP POST
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		processRequest(RequestContext.METHOD_POST, request, response);
	}

	/**
	 * Handle HTTP PUT
	 * 
	 * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		processRequest(RequestContext.METHOD_PUT, request, response);
	}

	/**
	 * Handle HTTP DELETE
	 * 
	 * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		processRequest(RequestContext.METHOD_DELETE, request, response);
	}


	/**
	 * Process the request using the specified HTTP method
	 * 
	 * @param httpMethod HTTP method (see RequestContext.METHOD_XX)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void processRequest(int httpMethod, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
		// Declared outside the try so that finally can dispose of it; it stays null if creation
		// throws.
		T context = null;
        try {
            context = createRequestContext(this, httpMethod, request, response);
            logRequest(context);
            
            // Enable P3P headers
            response.setHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
        	
        	// Process request
        	RequestHandler<T> handler = getRequestHandler(context);
        	if (handler == null) {
        	    // A path with no handler gives 404, with the path info as the message.
        	    throw new NotFoundException(request.getPathInfo());
        	}
        	if (handler.nonCachable()) {
        	    // Prevent clients from caching this response
        	    response.setHeader("Cache-Control", "no-cache");
        	}
            handler.processRequest(context);
        }
        catch(AccessDeniedException e) {
        	e.printStackTrace();
        	response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        	return;
        }
        catch (LinkExpiredException ex) {
            ex.printStackTrace();
            response.sendError(HttpServletResponse.SC_GONE, ex.getMessage());
            return;
        }
        catch (NotFoundException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_NOT_FOUND, suppressErrorDetails ? ERROR_MSG : e.getMessage());
            return;
        }
        catch(IllegalArgumentException e) {
        	e.printStackTrace();
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST, suppressErrorDetails ? ERROR_MSG : e.getMessage());
        	return;
        }
        catch(UnsupportedOperationException e) {
        	e.printStackTrace();
        	response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, suppressErrorDetails ? ERROR_MSG :  e.getMessage());
        	return;
        }
        catch(Exception e) {
        	String msg = e.toString();
        	// Only a repeat of the immediately preceding exception text is shortened; any other
        	// exception replaces it.
        	if (msg != null && msg.equals(lastException)) {
        		System.out.println("Suppress stack trace: " + msg);
        	}
        	else {
        		e.printStackTrace();
        		lastException = msg;
        	}
            // A handler may already have written the response, and sendError on a committed
            // response throws IllegalStateException, so then the error is only logged.
            if (!response.isCommitted()) {
            	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, suppressErrorDetails ? ERROR_MSG : e.getMessage());
            }
        	return;
        }
        finally {
            // Runs after every outcome, including error replies.
            if (context != null) {
                context.dispose();
            }
        }
    }

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// With the system property catdv.restdebug true, logs the request line and headers before
		// dispatch, and an end line afterwards even if dispatch throws.
		if (!Boolean.getBoolean("catdv.restdebug")) {
			super.service(req, resp);
			return;
		}
		
		System.out.println("->" + req.getMethod() + ": " + fullUrl(req) + " on " + Thread.currentThread());
		Enumeration<?> iter = req.getHeaderNames();
		while(iter.hasMoreElements()) {
			String header = (String) iter.nextElement();
			// Don't log credentials
			boolean secret = header.equalsIgnoreCase("Authorization") || header.equalsIgnoreCase("Cookie");
			Enumeration<?> iter2 = req.getHeaders(header);
			while(iter2.hasMoreElements()) {
				String val = (String) iter2.nextElement();
				System.out.println("Header " + header + ": " + (secret ? "****" : val) );
			}
		}
		try {
			super.service(req, resp);
		}
		catch(ServletException ex) {
			// Logged, then rethrown unchanged so the container still handles it.
			System.out.println(ex);
			throw ex;
		}
		catch(IOException ex) {
			System.out.println(ex);
			throw ex;
		}
		finally {
			System.out.println("<-" + req.getMethod() + ": " + fullUrl(req) + " on " + Thread.currentThread());
		}
	}

	private static String fullUrl(HttpServletRequest request) {
		String url = request.getRequestURI();
		String queryString = request.getQueryString();
		if (queryString != null && queryString.length() > 0) {
			url += "?" + queryString;
		}
		return url;
	}
	
	/**
	 * Create a HttpRequestContext and return it
	 * 
	 * @param servlet Servlet handling the request
	 * @param httpMethod HTTP method (see RequestContext.METHOD_XX)
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return requestContext HTTP request context
	 * @throws Exception 
	 */
	protected abstract T createRequestContext(GenericServlet servlet, int httpMethod, 
			HttpServletRequest request, HttpServletResponse response) throws Exception;
	
	/**
	 * Return a request handler that can process the specified request context
	 * @param context Request context
	 * @return Instance of a RequestHandler that can handle the request
	 */
	protected abstract RequestHandler<T> getRequestHandler(T context) throws Exception;
	
	/**
	 * Optionally log the request being processed
	 * 
	 * @param context HTTP request context
	 */
	protected abstract void logRequest(T context);
}
