/*
 * A process-wide singleton tied to the application context; it reads the raw settings properties
 * once, in its constructor, and keeps issued tokens in the "server_config" preferences file.
 * Settings stay fixed for the life of the process, while tokens survive restarts.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivitra.driverplus.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's address and the fleet from the settings file shipped with the app (res/raw), and the
 * map and access tokens the server issued.
 */
public class ServerConfig {
    private static ServerConfig instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final Properties settings = new Properties();

    private ServerConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("server_config", Context.MODE_PRIVATE);
        // If reading fails, the error is only logged and the settings stay empty, so every
        // getSetting returns null.
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            settings.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized ServerConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance, and so a new read of the file, is made only when the application context
        // changes.
        if (instance == null || instance.context != app) {
            instance = new ServerConfig(app);
        }
        return instance;
    }

    public String getSetting(String key) {
        return settings.getProperty(key);
    }

    public String getServerLocation() {
        return getSetting("serverAddress");
    }

    public String getFleetId() {
        return getSetting("fleetId");
    }

    public String getImageUrl() {
        return getServerLocation() + "/images/";
    }

    public String getTokenMap() {
        return preferences.getString("tokenMap", "");
    }

    public void setTokenMap(String token) {
        preferences.edit().putString("tokenMap", token).apply();
    }

    public void setAccessToken(String token, long expiresAt) {
        preferences.edit().putString("accessToken", token).putLong("accessTokenExpiry", expiresAt).apply();
    }

    public boolean isAccessTokenExpired() {
        // The expiry is compared with currentTimeMillis, so it is in epoch milliseconds; with no
        // stored expiry, 0 counts as expired, and an expiry equal to now does too.
        return preferences.getLong("accessTokenExpiry", 0) <= System.currentTimeMillis();
    }
}
