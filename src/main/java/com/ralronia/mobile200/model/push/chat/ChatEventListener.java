/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.ralronia.mobile200.model.push.chat;

public interface ChatEventListener {

}
