/*
 * Turns each received push message into a notification that opens the splash activity. The bundle
 * is read into a BPushModel for the text and the notification id, and the same bundle is copied
 * into the launch intent so the splash screen gets every push field.
 */
package com.pelrevex.battle.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BSplashActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.model.BPushModel;

public class BGcmListenerService extends GcmListenerService {

    public BGcmListenerService() { }

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        sendNotification(bundle);
    }

    private void sendNotification (Bundle extras) {
        NotificationManager notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);

        Intent splashIntent = new Intent(this, BSplashActivity.class);
        // With these flags an existing splash activity at the top is reused and gets the intent
        // through onNewIntent.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        splashIntent.putExtras(extras);

        BPushModel push = new BPushModel(extras);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, push.getNotificationId()+"")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(BApplication.getStr(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(push.message)
                        )
                .setContentText(push.message);
        // The notification id doubles as request code, so with FLAG_UPDATE_CURRENT a later push
        // with the same id replaces the earlier pending intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, push.getNotificationId(), splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

        Notification notif = mBuilder.build();
        // Auto-cancel removes the notification once it is tapped.
        notif.flags         |= Notification.FLAG_AUTO_CANCEL;

        // From Android O a notification needs a channel; its id is the notification id, matching
        // the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel( ""+push.getNotificationId(),
                    BApplication.getStr(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(push.getNotificationId(), notif);
    }
}
