/*
 * Checked exception carrying an error code, a sub-code and a message in its own public fields.
 */
package com.ralronia.mobile200.embeddedSDK;

public class BlinkException extends Exception {
	public int code;
	public int subCode;
	public String message;

	/**
	 * The message is not passed to super, so getMessage() returns null; read it through
	 * getErrorMessage.
	 */
	public BlinkException(int code, int sCode, String msg) {
		this.code = code;
		this.subCode = sCode;
		this.message = msg;
	}

	public int getSubCode() {
		return this.subCode;
	}

	public String getErrorMessage() {
		return this.message;
	}

	public int getCode() {
		return this.code;
	}
}
