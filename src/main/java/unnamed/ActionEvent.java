/*
 * Carries one int action code over the app's bus; it is fixed at construction and only read
 * afterwards.
 */
package unnamed;

/**
 * Bus event asking the rest of the app to act, such as 1 to start a trip or 10 to check the
 * balance.
 */
public class ActionEvent {
    private final int action;

    public ActionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
