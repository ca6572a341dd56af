/*
 * Fixed apart from mode: BaseActivity.send emits the event with the payload, or with no arguments
 * when the payload is null, and routes the answer to the listener on the main thread.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One socket.io event for the dispatch server, with its payload (or none) and whom its answer
 * goes to.
 */
public class SocketRequest {

    /** Receives the server's answer to a request, or an event the server pushes. */
    public interface Listener {
        void onSocketResponse(String event, SocketResponse response);
    }

    private final JSONObject payload;
    private final String event;
    private final Listener listener;
    private int mode;

    /**
     * A null listener sends the answer to every listening fragment of the screen, as with pushed
     * events.
     */
    public SocketRequest(JSONObject payload, String event, Listener listener) {
        this.payload = payload;
        this.event = event;
        this.listener = listener;
    }

    /**
     * For events that need no payload, such as getMapToken and getAccessToken.
     */
    public SocketRequest(String event, Listener listener) {
        this(null, event, listener);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getEvent() {
        return event;
    }

    public Listener getListener() {
        return listener;
    }
}
