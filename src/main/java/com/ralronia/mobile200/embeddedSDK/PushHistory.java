package com.ralronia.mobile200.embeddedSDK;

import android.content.Context;

/*
 Push client of the SDK, created lazily by SdkProvider.
 */
public class PushHistory {

	private final Context context;

	public PushHistory(Context context) {
		this.context = context;
	}

	/**
	 * Asks the server for the pushes waiting for this device. Until the server client exists it
	 * answers 9000, as when there is no connection.
	 */
	public int countPushes(int timeout) {
		return 9000;
	}
}
