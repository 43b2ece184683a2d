/*
 * The salts are public static fields, so one set serves the whole process, and any class can
 * replace a single slot or the whole list at any time.
 */
package com.ralronia.mobile200.embeddedSDK.p;

import java.util.List;

/*
 Device-bound salts tried in turn by FallbackTextCipher, each named by what it is made of (imei +
 androidId, imei + customAId, customImei + androidId, customImei + customAId), then each generated
 key of the list. A salt left null is skipped.
 */
public class DeviceSalts {
	public static byte[] imeiAndroidId;
	public static byte[] imeiCustomAId;
	public static byte[] customImeiAndroidId;
	public static byte[] customImeiCustomAId;
	public static List<byte[]> generatedKeys;
}
