/*
 * Turns a broadcast about new news items into a status bar notification that opens MainActivity.
 * The count and the text come from the intent extras, and nothing is shown when the count is zero
 * or absent. Tapping the notification starts MainActivity on top of its parent stack and passes
 * the count along.
 */
package at.selvonix.selvonix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

public class ShowNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        int newNewsItems = 0;
        Bundle b = intent.getExtras();
        // Default text, used when there are no extras or no title extra.
        String notificationText = context.getString(R.string.config_update_available);
        if (b != null) {
            newNewsItems = b.getInt("at.selvonix.selvonix.newNewsItems", 0);
            notificationText = b.getString("at.selvonix.selvonix.newNewsItemTitle");
            if (notificationText == null) {
                notificationText = context.getString(R.string.config_update_available);
            }
        }

        // Missing extras leave the count at 0, so such broadcasts never produce a notification.
        if (newNewsItems == 0) {
            // Stop here when we have no news
            Log.d("at.selvonix.selvonix.ShowNotificationBroadcastReceiver", "No new news items - not showing notification!");
            return;
        }

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(notificationText);

        // Explicit intent that opens the main activity
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("at.selvonix.selvonix.newNewsItems", newNewsItems);

        TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
        // The parent stack makes Back from the opened activity follow MainActivity's declared
        // parents instead of leaving the app.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
        // extras, so the newest count is delivered even when an older notification intent exists.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id lets a later notification replace this one.
        mNotificationManager.notify(1, mBuilder.getNotification());
    }
}
