package com.ralronia.mobile200.embeddedSDK.crypto;

public class KeyMaterial {
	static final byte[] keyPrimary = {};
	
	static final byte[] keySecondary = {};
}
