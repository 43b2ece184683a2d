/*
 * Declares the success and failure callbacks that a request's caller implements.
 */
package d.b.a.c.callback;

/**
 * This abstract class defines methods that must be overridden by the caller
 */
public abstract class RequestCallback {

    public abstract void onSuccess(String message);

    public abstract void onFailure(int errorCode, Exception e);

}
