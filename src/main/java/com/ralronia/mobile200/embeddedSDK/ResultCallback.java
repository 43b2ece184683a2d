/*
 * Receives an outcome: a result string on success, or a response code with the exception on
 * failure.
 */
package com.ralronia.mobile200.embeddedSDK;

public interface ResultCallback {

	void onSuccess(String result);

	void onError(int responseCode, Exception error);
}
