/*
 * Adds nothing to SoapClient and behaves exactly as its parent.
 */
package com.ralronia.mobile200.embeddedSDK;

import com.ralronia.mobile200.embeddedSDK.session.SoapClient;

public class ServiceError extends SoapClient {

}
