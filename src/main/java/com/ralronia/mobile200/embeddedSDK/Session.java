/*
 * Holds an app blob and a progress counter that a CommandHandler fills in. The handler is
 * transient, so after deserialization it is null and the counter stops refreshing. Otherwise every
 * counter read calls the handler.
 */
package com.ralronia.mobile200.embeddedSDK;

import com.ralronia.mobile200.embeddedSDK.handler.CommandHandler;

import java.io.Serializable;

public class Session implements Serializable {

	private transient CommandHandler handler;

	private RalroniaMobile200EmbeddedSDK_AppBlob blob;
	private int serial;
	private int errorCode;
	private Counter counter;

	public Session(CommandHandler handler) {
		RalroniaMobile200EmbeddedSDK_AppBlob value = new RalroniaMobile200EmbeddedSDK_AppBlob();
		// A nonzero result keeps only the error code. Blob and handler stay null, so later counter
		// reads return 0 without any dispatch.
		int result = handler.dispatch(value);

		if (result != 0) {
			errorCode = result;
			return;
		} else {
			blob = value;
			errorCode = result;
			this.handler = handler;
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Replacing the blob also starts a new counter at 0 and lets the handler fill it for the new
	 * blob.
	 */
	public void setBlob(RalroniaMobile200EmbeddedSDK_AppBlob userData) {
		this.blob = userData;
		counter = new Counter();
		if (handler != null) {
			handler.dispatch(blob, counter);
		}
	}

	public RalroniaMobile200EmbeddedSDK_AppBlob getBlob() {
		return blob;
	}


	public Counter getCounter() {
		if (counter==null) {
			counter = new Counter();
		}
		if (handler !=null) {
			handler.dispatch(blob, counter);
		}
		return counter;
	}

	public int getSerial() {
		return serial;
	}

	public int getProgress() {
		return getCounter().getValue();
	}
}
