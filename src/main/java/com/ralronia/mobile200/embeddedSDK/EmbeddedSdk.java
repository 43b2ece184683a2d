/*
 * SDK contract: a CommandHandler that can also send data with one value or a list of values, and
 * report ready and connected state.
 */
package com.ralronia.mobile200.embeddedSDK;

import android.content.Context;

import com.ralronia.mobile200.embeddedSDK.handler.CommandHandler;

import java.util.List;

public interface EmbeddedSdk extends CommandHandler {

	int sendData(byte[] data, Context context, String value);

	int sendBatch(byte[] data, Context context, List<String> values, boolean flag);

	boolean isReady(Context context);

	boolean isConnected(Context context);

}
