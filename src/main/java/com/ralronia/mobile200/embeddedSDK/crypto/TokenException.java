/*
 * Checked exception with only a no-argument constructor; SecureTokenService attaches detail
 * through initCause.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

public class TokenException extends Exception {
	
	public TokenException(){
		super();
	}
	
}
