// Stand-in for the map-provider module's geocoding client (the maker's, not served): asks the map
// server's /geocoding route over HTTP and answers on the main thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeoCodingClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String query;
    private final String token;
    private volatile boolean cleaned;

    public GeoCodingClient(boolean inChina, String serverLocation, String fleetId, String token,
                           String clientName, String requestTag) {
        this.query = serverLocation + "/geocoding?fleetId=" + encode(fleetId) + "&client=" + encode(clientName)
                + "&region=" + (inChina ? "cn" : "world") + "&latlng=";
        this.token = token;
    }

    /** latLng is "latitude,longitude". */
    public void geoCoding(String latLng, GeoCodingCallback callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(query + encode(latLng)).openConnection();
                connection.setRequestProperty("Authorization", token);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    answer(callback::onAuthError);
                } else if (code != HttpURLConnection.HTTP_OK) {
                    answer(() -> callback.onFailure(String.valueOf(code)));
                } else {
                    try (InputStream in = connection.getInputStream()) {
                        GeoCodingResponse response = new Gson().fromJson(
                                new String(in.readAllBytes(), StandardCharsets.UTF_8), GeoCodingResponse.class);
                        answer(() -> callback.onResponse(response));
                    }
                }
            } catch (IOException e) {
                answer(callback::onNetworkError);
            }
        });
    }

    /** Drops the callbacks still pending. */
    public void clean() {
        cleaned = true;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }

    private void answer(Runnable callback) {
        handler.post(() -> {
            if (!cleaned) {
                callback.run();
            }
        });
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
