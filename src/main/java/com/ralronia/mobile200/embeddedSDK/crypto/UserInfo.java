/*
 * Mutable holder for one string value, null until setValue is called.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

public class UserInfo {

	private String value = null;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
