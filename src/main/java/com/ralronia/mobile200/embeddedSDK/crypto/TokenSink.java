/*
 * Interface declaring no methods, so implementing it adds no obligations.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

public interface TokenSink {
}
