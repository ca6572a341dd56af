/*
 * optBoolean makes a missing success count as failure, and opt leaves the model null when response
 * is absent; callers cast the model to what they expect, such as JSONObject.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The server's answer {success, response}; the model is the response as the JSON parser gives it.
 */
public class SocketResponse {
    private final boolean success;
    private final Object model;

    public SocketResponse(JSONObject answer) {
        success = answer.optBoolean("success");
        model = answer.opt("response");
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getModel() {
        return model;
    }
}
