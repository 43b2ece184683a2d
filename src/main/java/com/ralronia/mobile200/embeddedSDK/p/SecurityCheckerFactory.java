/*
 * Supplies EmbeddedSdk instances, handing out a new Sdk on each get. Sdk takes its session
 * behaviour from DeviceSession and adds the four transport calls, each of which answers 0 or false
 * without any work.
 */
package com.ralronia.mobile200.embeddedSDK.p;

import android.content.Context;

import com.ralronia.mobile200.embeddedSDK.EmbeddedSdk;
import com.ralronia.mobile200.embeddedSDK.session.DeviceSession;

import java.util.List;
import java.util.function.Supplier;

public class SecurityCheckerFactory implements Supplier<EmbeddedSdk> {

	@Override
	public EmbeddedSdk get() {
		// No instance is cached, so state held in a DeviceSession is never shared between callers
		// of get.
		return new Sdk();
	}

	// The device session; SdkFacade talks to the server through SoapClient and calls none of these transport calls of EmbeddedSdk.
	private static class Sdk extends DeviceSession implements EmbeddedSdk {

		@Override
		public int sendData(byte[] data, Context context, String value) {
			return 0;
		}

		@Override
		public int sendBatch(byte[] data, Context context, List<String> values, boolean flag) {
			return 0;
		}

		@Override
		public boolean isReady(Context context) {
			return false;
		}

		@Override
		public boolean isConnected(Context context) {
			return false;
		}
	}
}
