/*
 * get parses JSON array text into services, with Gson filling serviceId, name and fee; null text
 * gives null.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * An extra service of a booking, read from the server's JSON list.
 */
public class ServiceList {
    private String serviceId;
    private String name;
    private double fee;

    public static List<ServiceList> get(String json) {
        return new Gson().fromJson(json, new TypeToken<List<ServiceList>>() {}.getType());
    }
}
