// Stand-in for the map-provider module's geocoding reply (the maker's, not served): the address
// found and its point.
package unnamed;

public class GeoCodingResponse extends MapResponse {

    /** An address and its point as [longitude, latitude]. */
    public static class SearchDetail {
        private String address;
        private double[] geo;
    }

    private SearchDetail searchDetail;

    public SearchDetail getSearchDetail() {
        return searchDetail;
    }
}
