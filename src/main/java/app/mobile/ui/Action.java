/*
 * A single no-argument callback that callers implement and then trigger through perform.
 */
package app.mobile.ui;

public interface Action {

    public void perform();
}
