package com.ralronia.mobile200.embeddedSDK.session;

public class SoapClient {
}
