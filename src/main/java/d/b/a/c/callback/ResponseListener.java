/*
 * Declares the callbacks a caller implements to receive status codes, status messages, errors, a
 * response and exceptions.
 */
package d.b.a.c.callback;

import com.ralronia.mobile200.embeddedSDK.BlinkException;

/**
 * This abstract class defines methods that must be overridden by the caller
 */
public abstract class ResponseListener {

    public abstract void onStatus(int statusCode);

    public abstract void onStatusMessage(int statusCode, String message);

    public abstract void onStatusError(int errorCode, Exception dbException);

    /**
     * The response arrives as a BlinkException object.
     */
    public abstract void onResponse(BlinkException response);

    public abstract void onException(Exception e);
}
