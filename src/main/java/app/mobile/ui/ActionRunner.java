/*
 * Holds one Action and forwards each perform call straight to it.
 */
package app.mobile.ui;

public class ActionRunner {
    private Action action;

    public ActionRunner(Action action) {
        this.action = action;
    }

    public void perform() {
        action.perform();
    }
}
