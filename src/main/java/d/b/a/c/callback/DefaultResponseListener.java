/*
 * Leaves every ResponseListener callback abstract and adds nothing of its own.
 */
package d.b.a.c.callback;

public abstract class DefaultResponseListener extends ResponseListener {
}
