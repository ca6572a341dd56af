// Stand-in for the map-provider module's geocoding callback (the maker's, not served).
package unnamed;

public interface GeoCodingCallback {
    void onResponse(MapResponse response);

    void onFailure(String errorMessage);

    void onAuthError();

    void onNetworkError();
}
