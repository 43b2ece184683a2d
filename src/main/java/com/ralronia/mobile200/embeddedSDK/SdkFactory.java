/*
 * Hands out EmbeddedSdk objects through a fixed supplier. Each getInstance call builds a new
 * SecurityCheckerFactory, so nothing is cached here.
 */
package com.ralronia.mobile200.embeddedSDK;

import com.ralronia.mobile200.embeddedSDK.p.SecurityCheckerFactory;
import java.util.function.Supplier;

public class SdkFactory {

	private static Supplier<EmbeddedSdk> holder = new Supplier<EmbeddedSdk>() {
		@Override
		public EmbeddedSdk get() {
			return new SecurityCheckerFactory().get();
		}
	};

	public static EmbeddedSdk getInstance() {
		return holder.get();
	}

}
