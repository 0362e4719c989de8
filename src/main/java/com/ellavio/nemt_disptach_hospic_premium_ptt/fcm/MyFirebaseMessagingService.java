/*
 * Handles incoming push messages. WellaNor messages are passed to that SDK. Any other message with
 * a non-empty "message" data value is appended, stamped with the local time, to a caret-separated
 * log kept in session preferences.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.wellanor.wellanorSdk.WellaNorClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (WellaNorClient.isWellaNorMessage(remoteMessage)) {
            WellaNorClient.NotifyReceivedRemoteMessage(remoteMessage);
            return;
        }
        String message = remoteMessage.getData().get("message");
        if (message == null || message.isEmpty()) {
            return;
        }
        // Carets in the text become U+02C6 so they cannot split the log; "a^b" received at
        // 14:05:09 is stored as "aˆb,14:05:09".
        String entry = message.replace('^', '\u02C6') + "," + new SimpleDateFormat("HH:mm:ss").format(new Date());
        UserSessionManager userSessionManager = new UserSessionManager();
        String gcmMessages = userSessionManager.getmsg(this, "gcmmsg");
        // The first entry is stored alone, and later entries are appended after a "^".
        if (gcmMessages.isEmpty()) {
            userSessionManager.setmsg(this, "gcmmsg", entry);
        } else {
            userSessionManager.setmsg(this, "gcmmsg", gcmMessages + "^" + entry);
        }
    }
}
