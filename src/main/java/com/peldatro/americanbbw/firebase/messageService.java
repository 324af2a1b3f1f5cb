package com.peldatro.americanbbw.firebase;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.d;

/**
 * Relays an incoming push message inside the app as a broadcast. Nothing is sent when b() is null
 * or its text is empty.
 */
public class messageService extends FirebaseMessagingService {

    @Override
    public void a(d remoteMessage){

                remoteMessage.a().entrySet().size();

                if (null == remoteMessage.b()) {
                    return;
                }

                String message = remoteMessage.b().a();

                if (TextUtils.isEmpty(message)) {
                    // no message content to show
                    return;
                }

                // The action and the extra key use the same string, so receivers read the message
                // from the extra named after the action.
                Intent intent = new Intent();
                intent.setAction("com.peldatro.americanbbw.New_Notification_Message");
                intent.putExtra("com.peldatro.americanbbw.New_Notification_Message", message);
                sendBroadcast(intent);

            }
    }
