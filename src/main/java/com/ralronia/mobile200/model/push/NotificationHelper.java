package com.ralronia.mobile200.model.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.view.activity.DVSplash;

/**
 * Every notification is posted with id 0, so a new push replaces the one still on screen instead
 * of adding another.
 */
public class NotificationHelper {

    // Create the notification channel
    // Only for Android Version >= O
    private static NotificationChannel createChannel(Context context) {

        // Build a new channel
        String channelId = context.getString(R.string.authentications_channel_id);
        // The app name is the channel name users see in system settings; the channel id must match
        // the one passed to the builder below, or the notification goes to a channel that was
        // never created.
        String channelName = context.getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

        // Generate the notification badge icon
        notificationChannel.setShowBadge(true);

        // Return the channel
        return notificationChannel;
    }

    // Show the notification
    static void showNotification(Context context, String title, String body) {

        // Any exception while building or posting is swallowed, so a push can end with nothing
        // shown and no log.
        try {

            // Set the NotificationManager
            NotificationManager notificationManager = ((NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE));

            // Set the default notification sound
            Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Set the notification icon
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.db_icon_notification);

            // Set the notification vibration
            long mNotificationVibratePattern[] = {250, 200};

            // Get the PendingIntent that opens the splash screen
            Intent notificationIntent = new Intent(context.getApplicationContext(), DVSplash.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push;
            // CLEAR_TOP with SINGLE_TOP brings back an existing splash screen instead of stacking
            // a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), context.getString(R.string.authentications_channel_id));

            // Set notification icon badge and its image
            builder.setSmallIcon(R.drawable.ic_stat_small_notification);
            builder.setLargeIcon(icon);

            // Set the notification texts: title and description
            builder.setContentTitle(title);
            builder.setContentText(body);

            // Set auto cancel
            builder.setAutoCancel(true);

            // Set the notification alert settings, sound and vibration
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSound(defaultTone);
            // The pattern waits 250 ms, then vibrates for 200 ms; from Android O on, the channel's
            // own settings decide sound and vibration.
            builder.setVibrate(mNotificationVibratePattern);

            // Set the intent used to launch the push notifications
            builder.setContentIntent(contentIntent);

            // Create the notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves its settings as they are, so this
                // runs on every push; it must come before notify or the notification is not shown
                // on Android O and later.
                notificationManager.createNotificationChannel(createChannel(context));
            }

            // Notify and show the notification
            notificationManager.notify(0, builder.build());

        } catch (Exception e) {

            // Ignore the exception
        }
    }

    // Clear all the notifications
    public static void cancelNotifications(Context context) {

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

    }
}
