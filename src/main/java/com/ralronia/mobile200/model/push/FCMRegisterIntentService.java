/*
 * Declares a Firebase messaging service subclass that adds no behavior of its own.
 */
package com.ralronia.mobile200.model.push;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FCMRegisterIntentService extends FirebaseMessagingService {
}
