/*
 * Base64 text of the fallback token secret that CommandHandlerImpl.secret decodes.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

class TokenSeed {
	static final byte[] encodedSeed = "ZmUyMjE3YzMzZDA0M2M4NmM1NDMxNzI1NzRmY2YwNDU3NDEyYWRlYjk5MmY5ODVmZjczZjE5YTNiZWUxNWZkZg==".getBytes();
}
