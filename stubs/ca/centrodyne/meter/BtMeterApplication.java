// Stand-in for the Centrodyne taxi meter's library (a device, not served): no meter is ever
// connected here.
package ca.centrodyne.meter;

public class BtMeterApplication {
    private static final BtMeterApplication INSTANCE = new BtMeterApplication();

    public static BtMeterApplication getAppInstance() {
        return INSTANCE;
    }

    public boolean isMeterConnected() {
        return false;
    }
}
