/*
 * Serializable int holder, starting at 0, that a Session's handler fills in and
 * Session.getProgress reads.
 */
package com.ralronia.mobile200.embeddedSDK;

import java.io.Serializable;

public class Counter implements Serializable {

	protected int value = 0;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	// does nothing here
	public void reportProgress(int progressValue) {

	}
}
