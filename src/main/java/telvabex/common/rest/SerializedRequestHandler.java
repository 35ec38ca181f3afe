package telvabex.common.rest;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLSerializer;

/**
 * Request handler that deserializes JSON request data and then serializes the request
 * response so it can be sent back to the requesting client.
 */
public abstract class SerializedRequestHandler<T extends RequestContext> extends RequestHandler<T> {
    /**
     * Every request through this handler requires an identity; subclasses cannot turn this off
     * without overriding.
     */
    @Override
    public boolean requiresIdentity(T context) {
        return true;
    }

    @Override
    public void processRequest(T context) throws Exception {
        int requestMethod = context.getRequestMethod();
        Object postObject = null;

        // request methods 2 (post) and 3 (put) carry data
        if (requestMethod == RequestContext.METHOD_POST || requestMethod == RequestContext.METHOD_PUT) {
            // deserialize JSON post data
            postObject = deserializePostData(context.getPostData());
        }

        // If the method code is not 1 to 4, getReply returns null and that null is what gets
        // serialized and sent.
        Reply result = getReply(context, postObject);

        sendReply(context, result);
    }

    /**
     * Implement get method.
     */
    protected abstract Object processGet(T context) throws Exception;

    /**
     * Implement post method. Subclasses typically override this operation if needed.
     */
    protected Object processPost(T context, Object postObject) throws Exception {
        // This is not a ServiceException, so getReply does not catch it and it propagates out of
        // processRequest.
        throw new UnsupportedOperationException();
    }

    /**
     * Implement put method. Subclasses typically override this operation if needed.
     */
    protected Object processPut(T context, Object postObject) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Implement delete method. Subclasses typically override this operation if needed.
     */
    protected Object processDelete(T context) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Serialize the reply (as XML if the "fmt" parameter is "xml", otherwise as JSON)
     * and send it to the client
     */
    protected void sendReply(T context, Reply result) throws Exception {
        String format = context.getParameter("fmt");

        HttpServletResponse response = context.getResponse();
        PrintWriter out = null;

        try {
            String text;

            // Only the exact lowercase value "xml" selects XML; a missing or any other value gives
            // JSON.
            if (format != null && format.equals("xml")) {
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                text = XMLSerializer.serialise(result);
            } else {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                text = JSONSerializer.serialise(result);
            }

            // The content type and encoding must be set before getWriter, because the servlet
            // writer's charset is fixed once the writer is obtained.
            out = response.getWriter();
            out.write(text);

        } finally {
            // If serialization throws, out is still null, so nothing is written or closed.
            if (out != null)
                out.close();
        }
    }

    public Reply getReply(T context, Object postObject) throws Exception {
        Reply result = null;

        try {
            // 1 = get, 2 = post, 3 = put, 4 = delete
            switch (context.getRequestMethod()) {
                case RequestContext.METHOD_GET:
                    result = new Reply(processGet(context));
                    break;
                case RequestContext.METHOD_POST:
                    result = new Reply(processPost(context, postObject));
                    break;
                case RequestContext.METHOD_PUT:
                    result = new Reply(processPut(context, postObject));
                    break;
                case RequestContext.METHOD_DELETE:
                    result = new Reply(processDelete(context));
                    break;
            }

        } catch (ServiceException e) {
            // include exception description with reply
            e.printStackTrace();
            // Only ServiceException becomes an error reply; any other exception propagates to the
            // caller.
            result = new Reply(e.getStatus(), e.getMessage(), e.getErrorData());
        }

        return result;
    }

    /**
     * Deserialize JSON post data or return null if it is empty
     */
    protected Object deserializePostData(String postData) throws Exception {
        Object jsonObject = null;

        // postData must not be null. An empty body gives a null post object rather than a parse
        // error.
        if (postData.length() > 0) {
            JSONDeserializer deserialiser = new JSONDeserializer(postData);
            jsonObject = deserialiser.deserialise();
        }

        return jsonObject;
    }
}
