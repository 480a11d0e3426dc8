package com.obvalin.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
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
    /** The "long" vibration level: off, then three long buzzes. */
    private static final long[] LONG_VIBRATION = {0, 1000, 500, 1000, 500, 1000};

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
     * "Updated: Ann, 1 High St" (or "Deleted: ..."); a tap opens the app. It sounds the tone and vibrates as
     * Settings stores them, and with repeat on it alerts until opened. On Android 8+ sound and vibration are the
     * channel's, fixed once it is made, so each combination has its own channel.
     */
    private void showNotification(AppNotification notification) {
        AppManager settings = AppManager.getInstance();
        Uri sound = findNotificationTone(settings.getNotificationToneName(this));
        boolean longVibration = settings.getNotificationVibration(this) == Constants.VibrationLevel.LONG.ordinal();
        String channelId = CHANNEL_ID + "_" + (longVibration ? "long" : "system") + "_" + sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.util_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(true);
            if (longVibration) channel.setVibrationPattern(LONG_VIBRATION);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        String status = Restring.getString(this, notification.flag == 4 ? R.string.deleted : R.string.updated_text);
        String place = notification.cust_name.isEmpty() ? notification.address : notification.cust_name + ", " + notification.address;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.util_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(status + ": " + place)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(sound);
            if (longVibration) builder.setVibrate(LONG_VIBRATION);
            else builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        Notification shown = builder.build();
        if (settings.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS)) shown.flags |= Notification.FLAG_INSISTENT;
        NotificationManagerCompat.from(this).notify((int) notification.creation_time, shown);
    }

    /** The device's notification tone with that name (as RingtoneAdapter lists them), else the default sound. */
    private Uri findNotificationTone(String name) {
        if (name != null) {
            RingtoneManager ringtoneManager = new RingtoneManager(this);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            try {
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX))) {
                        return ringtoneManager.getRingtoneUri(cursor.getPosition());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
