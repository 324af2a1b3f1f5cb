package com.peldatro.americanbbw.firebase;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Relays an incoming push message inside the app as a broadcast. Nothing is sent when getNotification() is null
 * or its text is empty.
 */
public class messageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

                remoteMessage.getData().entrySet().size();

                if (null == remoteMessage.getNotification()) {
                    return;
                }

                String message = remoteMessage.getNotification().getBody();

                if (TextUtils.isEmpty(message)) {
                    // no message content to show
                    return;
                }

                // The action and the extra key use the same string, so receivers read the message
                // from the extra named after the action.
                Intent intent = new Intent();
                intent.setAction("com.peldatro.americanbbw.New_Notification_Message");
                intent.putExtra("com.peldatro.americanbbw.New_Notification_Message", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            }
    }
