/*
 * Builds the JSON payloads for listing, joining and leaving a stand queue; for example, fleet "f1"
 * at 48.88, 2.35 gives {"fleetId":"f1","lat":48.88,"lon":2.35}.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payloads of the stand queue requests.
 */
public class JsonRequestUtils {

    public static JSONObject getJSONGetListQueue(String fleetId, double lat, double lon) {
        return json("fleetId", fleetId, "lat", lat, "lon", lon);
    }

    public static JSONObject getJSONGetJoinQueue(String queueId, double lat, double lon) {
        return json("queueId", queueId, "lat", lat, "lon", lon);
    }

    public static JSONObject getJSONGetLeaveQueue(String queueId) {
        return json("queueId", queueId);
    }

    /**
     * Arguments alternate key and value, and a null value leaves its key out. A NaN or infinite
     * coordinate makes put throw, so the remaining pairs are skipped and the partial object is
     * returned.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
