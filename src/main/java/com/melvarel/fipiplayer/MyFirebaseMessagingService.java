/*
 * Handles incoming push messages by only logging that one arrived and the value of its "type" data
 * entry; nothing else is done with the message.
 */
package com.melvarel.fipiplayer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AppUtils.logError("New message received");
        try {
            // A message without a type entry logs the text null.
            String type = remoteMessage.getData().get("type");
            AppUtils.logError("Message type: " + type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
