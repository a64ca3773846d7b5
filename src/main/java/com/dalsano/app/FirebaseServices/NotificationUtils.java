/*
 * Notification helpers: a static cancel-all, a static check that the app's package runs in a
 * foreground process, and two methods that sound a message tone. flashNoti reads the tone
 * preference through the PrefsManager created in the constructor. On API 26 and later it posts
 * under channel "1234"; below that it plays the tone itself and posts a notice that only lights an
 * LED. playNotificationSound plays the bundled tone directly.
 */
package com.dalsano.app.FirebaseServices;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalsano.app.R;
import com.dalsano.app.ui2.PrefsManager;

import java.util.List;

public class NotificationUtils {

    private static String TAG = "a";

    private Context mContext;
    /**
     * Rebuilt on each flashNoti call; it is given only a small icon, with no title or text.
     */
    private NotificationCompat.Builder notificationBuilder;

    PrefsManager savePref;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
        savePref=new PrefsManager(mContext);
    }

    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Returns true unless some process with foreground importance lists this package. Unlike
     * foregrounded in the messaging service, visible importance does not count here.
     */
    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for(String activeProcess : processInfo.pkgList) {
                        if(activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            // API 20 and below checks only the single top task, comparing the package of its top
            // activity.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }

        return isInBackground;
    }



    public void flashNoti() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationBuilder = new NotificationCompat.Builder(mContext, "1234");
        notificationBuilder.setSmallIcon(R.drawable.default_avata);

        // notification sound
        String msgTone = savePref.getMsgTone();
        String defaultSoundUri;
        if ("Default".equals(msgTone)){
            defaultSoundUri = "android.resource://" + mContext.getPackageName() + "/raw/notification";
        }else {
            defaultSoundUri=Uri.parse(msgTone).toString();
        }
        Uri uri = Uri.parse(defaultSoundUri);

        // From API 26 on, the sound belongs to channel "1234". A channel keeps its first sound, so
        // a later tone change does not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId="1234";
            String channelName="dalsano";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.GRAY);
            notificationChannel.enableLights(true);
            notificationChannel.setSound(uri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Id 1234 replaces the previous flash notice instead of stacking a new one.
            notificationManager.notify(1234,notificationBuilder.build());

        }
        else {
            // Below API 26 the tone is played directly, and a failure is only printed. The posted
            // notification then only drives a green LED, 1000 ms on and 300 ms off.
            NotificationManager notificationManager2 = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                Ringtone r = RingtoneManager.getRingtone(mContext, uri);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Opaque green: alpha 255, red 0, green 255, blue 0.
            int colorLed = Color.argb(255, 0,255,0);
            int ledOnMS = 1000;
            int ledOffMS = 300;
            Notification notification = new Notification();
            notification.ledARGB = colorLed;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledOnMS = ledOnMS;
            notification.ledOffMS = ledOffMS;
            notificationManager2.notify(1234, notification);
        }
    }


    /**
     * Playing notification sound
     */
    public void playNotificationSound() {
        // Ignores the tone preference and always plays the bundled raw/notification sound; any
        // failure is only printed.
        try {
            String appPackageName = mContext.getPackageName();
            Uri uri = Uri.parse("android.resource://" + appPackageName + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(mContext, uri);
            r.play();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
