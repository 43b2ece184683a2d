/*
 * Returns a new CommandHandlerImpl on each call, typed only as the CommandHandler interface.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

public class CommandHandlerFactory {

	public static CommandHandler create() {
		return new CommandHandlerImpl();
	}

}
