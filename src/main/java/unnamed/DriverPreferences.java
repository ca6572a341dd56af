/*
 * Wraps one SharedPreferences file, "driver", as a process-wide singleton tied to the application
 * context. Simple values are stored directly, while the car, bookings and banners are stored as
 * Gson JSON text. Feature switches read a stored boolean first and fall back to the same key in
 * ServerConfig's settings file, so a stored value overrides the fleet default. Writes use apply,
 * so they return at once and reach disk later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * What the app keeps about the driver: status, car, stand queue, bookings and banners. The fleet's
 * feature switches come from the settings file unless stored here under the same key.
 */
public class DriverPreferences {
    private static DriverPreferences instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private DriverPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("driver", Context.MODE_PRIVATE);
    }

    public static synchronized DriverPreferences getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Keeps the instance unless the application context differs, so each call is cheap and
        // callers may pass any context.
        if (instance == null || instance.context != app) {
            instance = new DriverPreferences(app);
        }
        return instance;
    }

    private boolean isOn(String key) {
        // Boolean.parseBoolean is true only for "true" in any case, so a key missing from both
        // places, where getSetting gives null, reads as false.
        return preferences.getBoolean(key, Boolean.parseBoolean(ServerConfig.getInstance(context).getSetting(key)));
    }

    public boolean getCarHailing() {
        return isOn("carHailing");
    }

    public boolean getStandInQueue() {
        return isOn("standInQueue");
    }

    public boolean isShowDriverDeduc() {
        return isOn("showDriverDeduc");
    }

    public boolean isAddBannersOn() {
        return isOn("addBannersOn");
    }

    public boolean getHardwareMeter() {
        return isOn("hardwareMeter");
    }

    public boolean isForceMeter() {
        return isOn("forceMeter");
    }

    public boolean isSwitchMap() {
        return isOn("switchMap");
    }

    /** 1 available, 2 booked off; a new driver starts booked off. */
    public int getStatusDriver() {
        return preferences.getInt("statusDriver", 2);
    }

    public void updateStatusDriver(int status) {
        preferences.edit().putInt("statusDriver", status).apply();
    }

    /**
     * Null before the first setVehicle, since Gson parses a null string as null.
     */
    public Vehicle getVehicle() {
        return gson.fromJson(preferences.getString("vehicle", null), Vehicle.class);
    }

    public void setVehicle(Vehicle vehicle) {
        preferences.edit().putString("vehicle", gson.toJson(vehicle)).apply();
    }

    public String getPlateNumber() {
        Vehicle vehicle = getVehicle();
        // Null when no car has been saved yet.
        return vehicle != null ? vehicle.getPlateNumber() : null;
    }

    public boolean isJoinedQueue() {
        return preferences.getBoolean("joinedQueue", false);
    }

    public void setJoinQueue(boolean joined) {
        preferences.edit().putBoolean("joinedQueue", joined).apply();
    }

    public void updateOperation(boolean joined, String queueId, String position) {
        // Writes all three keys in one edit, so a reader never sees the new joined flag alongside
        // an old queue id.
        preferences.edit().putBoolean("joinedQueue", joined).putString("queueId", queueId)
                .putString("position", position).apply();
    }

    public String getQueueId() {
        return preferences.getString("queueId", null);
    }

    public String getPosition() {
        return preferences.getString("position", null);
    }

    /** Keeps the time spent in the queue and the elapsed realtime it was taken at. */
    public void updateDuration(long elapsedTime, long elapsedRealtime) {
        preferences.edit().putLong("queueElapsed", elapsedTime).putLong("queueElapsedAt", elapsedRealtime).apply();
    }

    /** The chronometer base that makes the kept queue time go on counting; 0 when none was kept. */
    public long getTime() {
        // Example: 60000 ms kept at elapsed realtime 500000 gives a base of 440000, and counting
        // from that base shows 60 s at the moment it was kept.
        return preferences.getLong("queueElapsedAt", 0) - preferences.getLong("queueElapsed", 0);
    }

    public void addBook(Booking booking) {
        // Keyed by the booking's id, so saving the same id again replaces the old entry.
        preferences.edit().putString("book_" + booking.getBookId(), booking.toJson()).apply();
    }

    public void cleanTrackingAndMessage(String bookId) {
        // Both keys are removed in one edit; keys that are absent are skipped.
        preferences.edit().remove("tracking_" + bookId).remove("message_" + bookId).apply();
    }

    public void setCurrentBookId(String bookId) {
        preferences.edit().putString("currentBookId", bookId).apply();
    }

    public void addBanners(BannerAdsResponse response) {
        preferences.edit().putString("banners", gson.toJson(response.getResponse())).apply();
    }

    public List<Banner> getBanners() {
        // With nothing saved, the default "[]" parses to an empty list.
        return gson.fromJson(preferences.getString("banners", "[]"), new TypeToken<List<Banner>>() {}.getType());
    }
}
