/*
 * An immutable pair of car type and plate; DriverPreferences stores it as Gson JSON and rebuilds
 * it from there.
 */
package unnamed;

/**
 * The car the driver works with.
 */
public class Vehicle {
    private final String type;
    private final String plateNumber;

    public Vehicle(String type, String plateNumber) {
        this.type = type;
        this.plateNumber = plateNumber;
    }

    public String getType() {
        return type;
    }

    public String getPlateNumber() {
        return plateNumber;
    }
}
