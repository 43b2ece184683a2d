/*
 * Serializable one-string holder, null until set; Session has its handler fill a fresh one.
 */
package com.ralronia.mobile200.embeddedSDK;

import java.io.Serializable;

public class RalroniaMobile200EmbeddedSDK_AppBlob implements Serializable {

	private String data = null;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
