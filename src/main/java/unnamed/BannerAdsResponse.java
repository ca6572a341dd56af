/*
 * Wraps the list under "response" in a getBannerAds answer.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.List;

/**
 * The getBannerAds reply: the fleet's banners.
 */
public class BannerAdsResponse {
    private List<Banner> response;

    /**
     * Parses the model's toString text, so a JSONObject model works; without a "response" key the
     * list is null.
     */
    public static BannerAdsResponse get(Object model) {
        return new Gson().fromJson(model.toString(), BannerAdsResponse.class);
    }

    public List<Banner> getResponse() {
        return response;
    }
}
