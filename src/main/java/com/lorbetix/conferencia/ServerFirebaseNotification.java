/*
 * Turns each Firebase Cloud Messaging message into a system notification. The digits of the sender
 * string become a numeric id, used as the notification id and, for group messages, as the group
 * id. A sender containing "S_" opens PlanActivity, and any other opens CreateGroupActivity for
 * that group, with the same extras MainActivity forwards. Each PendingIntent builds a back stack
 * from the target activity's declared parent.
 */
package com.lorbetix.conferencia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorbetix.conferencia.fragment.Groups.CreateGroupActivity;
import com.lorbetix.conferencia.fragment.PlanActivity;

public class ServerFirebaseNotification extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("FCM Service", "From: " + message.getFrom());
        // Keeps only the digits, so for example "/topics/S_42" gives "42" and then 42. A sender
        // with no digits leaves an empty string, and Long.parseLong then throws
        // NumberFormatException.
        Long idGroup = Long.parseLong(message.getFrom().replaceAll("[^0-9]", ""));
        Log.d("FCM Service", "Notification Message Body: " + message.getNotification().getBody());

        // Topics containing "S_" are subscription notifications
        if (message.getFrom().contains("S_")) {
            Intent intent = new Intent(this, PlanActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(PlanActivity.class);
            stackBuilder.addNextIntent(intent);
            // Subscription notifications share request code 0; their intent carries no extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification n = new Notification.Builder(this)
                    .setContentTitle(message.getNotification().getTitle())
                    .setContentText(message.getNotification().getBody())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setSound(alarmSound)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).build();

            // The notification id is the low 32 bits of the numeric id: 42 stays 42, while
            // 4294967297 becomes 1. A later message with the same id replaces the shown
            // notification.
            nm.notify(idGroup.intValue(), n);
        } else {
            Intent intent = new Intent(this, CreateGroupActivity.class);
            intent.putExtra("id_group", idGroup);
            intent.putExtra("activeConference", true);
            intent.putExtra("call_notification", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(CreateGroupActivity.class);
            stackBuilder.addNextIntent(intent);
            // One request code per group, so FLAG_UPDATE_CURRENT keeps each group's extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    idGroup.intValue(),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            Notification n;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Lollipop up to but not including M uses the custom small icon and a large launcher
            // icon. M and later also set an accent color through Context.getColor(int), which
            // exists from API 23. Older versions use the launcher icon as the small icon. Group
            // notifications stay after being tapped, unlike subscription ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                n = new Notification.Builder(this)
                        .setContentTitle(message.getNotification().getTitle())
                        .setContentText(message.getNotification().getBody())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))
                        .setSound(alarmSound)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(false).build();
                nm.notify(idGroup.intValue(), n);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    n = new Notification.Builder(this)
                            .setContentTitle(message.getNotification().getTitle())
                            .setContentText(message.getNotification().getBody())
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(getColor(R.color.color_darkblue))
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                    R.mipmap.ic_launcher))
                            .setSound(alarmSound)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(false).build();
                    nm.notify(idGroup.intValue(), n);
                } else {
                    n = new Notification.Builder(this)
                            .setContentTitle(message.getNotification().getTitle())
                            .setContentText(message.getNotification().getBody())
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setSound(alarmSound)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(false).build();
                    nm.notify(idGroup.intValue(), n);
                }
            }
        }
    }
}
