/*
 * Posts one notification with a given title and body and a platform info icon. On Android 8.0 and
 * later it registers a default-importance channel before posting, since notifications there must
 * name a channel; creating a channel that already exists leaves it in place apart from updating
 * its name. Older versions take the NotificationCompat path, where the channel id is ignored.
 */
package ixvotec.hillsea.ofwave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * The id and name are fixed here, and every call must pass the same id for the channel to be
     * reused and not duplicated.
     */
    private static final String CHANNEL_ID = "my_channel_id";
    private static final String CHANNEL_NAME = "My Channel";

    public static void showNotification(Context context, String title, String body) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Check the Android version to determine which method to use
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // Id 0 is used on both paths, so each new notification replaces the one shown before
            // it instead of stacking.
            notificationManager.notify(0, new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build());
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(android.R.drawable.ic_dialog_info);
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
