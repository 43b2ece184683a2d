/*
 * Adds no members, so an implementer must supply every CommandHandler operation.
 */
package com.ralronia.mobile200.embeddedSDK.handler;

public interface SessionHandler extends CommandHandler {
}
