/*
 * Carries a status code and an ignoreJob flag over the app's bus; both are set once and only read
 * afterwards.
 */
package unnamed;

/**
 * Bus event with the driver status (1 available, 2 booked off) set elsewhere in the app.
 */
public class DriverStatusEvent {
    private final int status;
    private final boolean ignoreJob;

    public DriverStatusEvent(int status, boolean ignoreJob) {
        this.status = status;
        this.ignoreJob = ignoreJob;
    }

    public int getStatus() {
        return status;
    }

    public boolean isIgnoreJob() {
        return ignoreJob;
    }
}
