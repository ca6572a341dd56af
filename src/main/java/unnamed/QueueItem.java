/*
 * Gson fills id and name; toString gives the name, which list rows show.
 */
package unnamed;

/**
 * A stand queue near the driver, as getListQueue lists it.
 */
public class QueueItem {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
