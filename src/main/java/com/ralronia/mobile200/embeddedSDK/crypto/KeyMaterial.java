/*
 * Package-private constants: one array from a string literal's bytes in the platform default
 * charset, and one empty array.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

public class KeyMaterial {
	static final byte[] keyPrimary = "YzkzYjA1ZjIxMjY1NGYzMjcxZjU4YmE2MTI1NGM1MWU0NDJmMjAyMTMyYTBlYTZkYTkxMGNmNzU0ZDZlODJkYg==".getBytes();
	
	static final byte[] keySecondary = {};
}
