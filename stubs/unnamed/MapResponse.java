// Stand-in for the map-provider module's base of map server replies (the maker's, not served).
package unnamed;

public class MapResponse {
}
