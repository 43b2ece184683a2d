/*
 * Callback receiving a fetch's status code, optional text and request id.
 */
package app.net.fetch;

public interface FetchCallback {
	public void onResult(int statusCode, String result, int requestId);
}
