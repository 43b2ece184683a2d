/*
 * Package-private checked exception that declares no members, so only the default constructor
 * exists.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

class CodecException extends Exception {}
