package ixvotec.hillsea.ofwave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Thin wrappers over API 26 classes. Callers must check SDK_INT >= O before calling any of them.
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationApiHelper {
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
