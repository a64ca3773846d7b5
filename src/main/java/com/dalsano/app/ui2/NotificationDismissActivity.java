/*
 * Dismisses a notification from a PendingIntent: getDismissIntent builds an intent carrying the
 * notification id, and the activity cancels that id and finishes at once without showing anything.
 */
package com.dalsano.app.ui2;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationDismissActivity extends Activity {
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    public static PendingIntent getDismissIntent(int notificationId, Context context) {

        Intent intent = new Intent(context, NotificationDismissActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra(NOTIFICATION_ID, notificationId);
        // Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the PendingIntent made
        // by the previous call, because extras do not make PendingIntents distinct.
        PendingIntent dismissIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return dismissIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra yields -1, which is passed to cancel unchanged.
        manager.cancel(getIntent().getIntExtra(NOTIFICATION_ID, -1));
        finish();
    }
}
