/*
 * Keeps the given context and answers every push count with the fixed status 9000, whatever the
 * timeout.
 */
package com.ralronia.mobile200.embeddedSDK;

import android.content.Context;

/*
 Push client of the SDK, created lazily by SdkProvider.
 */
public class PushClient {

	private final Context context;

	public PushClient(Context context) {
		this.context = context;
	}

	/**
	 * Answers 9000, as when there is no connection: nothing in the app asks for the pushes waiting
	 * for this device (SdkProvider.queryStatus has no caller).
	 */
	public int countPushes(int timeout) {
		return 9000;
	}
}
