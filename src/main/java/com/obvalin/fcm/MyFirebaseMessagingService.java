package com.obvalin.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.NotificationOperations;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Utils;

import java.util.Map;

/**
 * Receives push messages about tasks. A message's data carries the AppNotification fields by name:
 * job_type_code, flag (4 = deleted), address, cust_name. It is stored for the notifications screen
 * and shown as a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "util_task_updates";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        AppNotification notification = new AppNotification(
                Utils.toInt(data.get("job_type_code"), 0),
                Utils.toInt(data.get("flag"), 0),
                data.get("address"),
                data.get("cust_name"),
                System.currentTimeMillis());
        NotificationOperations operations = new NotificationOperations(this);
        operations.insert(notification);
        operations.close();
        showNotification(notification);
    }

    @Override
    public void onNewToken(String token) {
        Dependencies.saveDeviceToken(this, token);
    }

    /**
     * Removes every notification the app shows.
     */
    public static void clearNotification(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * "Updated: Ann, 1 High St" (or "Deleted: ..."); a tap opens the app.
     */
    private void showNotification(AppNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.util_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        String status = Restring.getString(this, notification.flag == 4 ? R.string.deleted : R.string.updated_text);
        String place = notification.cust_name.isEmpty() ? notification.address : notification.cust_name + ", " + notification.address;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.util_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(status + ": " + place)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        NotificationManagerCompat.from(this).notify((int) notification.creation_time, builder.build());
    }
}
