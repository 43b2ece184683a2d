package com.ralronia.mobile200.embeddedSDK.p;

import java.util.List;

/*
 Device-bound salts tried in turn by FallbackTextCipher: A = imei + androidId, B = imei + customAId,
 C = customImei + androidId, D = customImei + customAId, then each generated key of the list.
 A salt left null is skipped.
 */
public class RequestBuilder {
	public static byte[] payloadA;
	public static byte[] payloadB;
	public static byte[] payloadC;
	public static byte[] payloadD;
	public static List payloadList;
}
