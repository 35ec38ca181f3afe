package telvabex.common.rest;

/**
 * Special type of request handler that returns an error reply.
 * 
 * Pass the required error information into its constructor (an error code
 * and message), then use its instance in place of a real RequestHandler.
 * {@link #getReply(RequestContext, Object)} is overridden to ignore the
 * parameters and return the error reply immediately.
 */
public class ErrorRequestHandler<T extends RequestContext> extends SerializedRequestHandler<T> {

	
	/**
	 * Built once in the constructor and returned for every request, so all requests share one
	 * Reply instance.
	 */
	private Reply errorReply;
	
	public ErrorRequestHandler(String errorCode, String errorMessage) {
		errorReply = new Reply(errorCode, errorMessage);
	}
	
	@Override
	public Reply getReply(T context, Object postObject) throws Exception {
		// We always return the error reply
		return errorReply;
	}

	/**
	 * Unreachable through getReply; throws so that any other route into processGet fails instead
	 * of returning nothing.
	 */
	@Override
	protected Object processGet(T context) throws Exception {
		// Not used
		throw new Exception("This should never be called because we override " +
				"getReply and our implementation doesn't call this");
	}

	
}
