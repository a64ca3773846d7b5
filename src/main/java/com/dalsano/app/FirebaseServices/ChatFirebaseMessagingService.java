/*
 * Turns Firebase push payloads into call screens and call notices. A CLICK_EVENT of CALLACTIVITY
 * triggers a one-time read of calls/<uid>/incoming, whose "@@"-separated string supplies the
 * caller for ReceviCallActivity. A CLICK_EVENT of MISSEDCALL posts a missed-call notice.
 * makeNotification builds a ringing notice whose buttons send ActionReceiver broadcasts.
 * foregrounded decides between starting an activity directly and posting a notice. Every notice
 * here is posted under id 0, so each new one replaces the last.
 */
package com.dalsano.app.FirebaseServices;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalsano.app.MainActivity;
import com.dalsano.app.R;
import com.dalsano.app.ui2.NotificationDismissActivity;
import com.dalsano.app.ui2.PrefsManager;
import com.dalsano.app.ui.videocall.ReceviCallActivity;

import java.util.Map;
import java.util.Objects;

public class ChatFirebaseMessagingService extends FirebaseMessagingService {

    private static final String  TAG = "kkkk";
    public NotificationUtils notificationUtils;
    /**
     * Set at the start of onMessageReceived and onNewToken; showIncomingCall reads it inside its
     * listener, so it must be set before that method runs.
     */
    PrefsManager savePref;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        savePref=new PrefsManager(ChatFirebaseMessagingService.this);
        if (remoteMessage == null) return;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                Map<String,String> data = remoteMessage.getData();
                // A missing CLICK_EVENT makes this lookup fail; the failure lands in the catch
                // below and is only logged. CLICK_EVENT values other than the two checked here are
                // ignored.
                if(data.get("CLICK_EVENT").equals("CALLACTIVITY")) {
                    showIncomingCall(data);
                }else if (data.get("CLICK_EVENT").equals("MISSEDCALL")){
                    makeNotificationMissedCall(data);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }


    // Each new push token is kept here; the home screen writes it to user/<uid>/fcmtoken.
    @Override
    public void onNewToken(String token) {
        savePref=new PrefsManager(ChatFirebaseMessagingService.this);
        savePref.setToken(token);
    }

    /**
     * Builds a ringing call notice from the payload's title, with Accept and Reject actions that
     * route through ActionReceiver.
     */
    private void makeNotification(Map<String,String> data){

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notice this app has posted before the call notice goes up.
        manager.cancelAll();

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); //defines the ringtone


        // A tap on the full-screen notice opens MainActivity with callend 0. cancelIntent carries
        // callend 1, with the payload body in its title extra and the payload title in its text
        // extra.
        Intent fullScreenIntent = new Intent(this,MainActivity.class);
        fullScreenIntent.putExtra("callend", 0);

        Intent cancelIntent = new Intent(this, MainActivity.class);
        cancelIntent.putExtra("title", data.get("body"));
        cancelIntent.putExtra("text", data.get("title"));
        cancelIntent.putExtra("callend", 1);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(this, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationDismissActivity.getDismissIntent(0, getApplicationContext());


        Intent acceptIntent = new Intent(MainActivity.context,ActionReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putString("action","action1");
        bundle.putBoolean("answer",true);
        acceptIntent.putExtras(bundle);
        // The two broadcasts target the same receiver, so they need distinct request codes (1 and
        // 0). With the same code, FLAG_UPDATE_CURRENT would merge them into one PendingIntent that
        // carries the latest extras.
        PendingIntent acceptActionIntent = PendingIntent.getBroadcast(MainActivity.context, 1, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent denyIntent = new Intent(MainActivity.context, ActionReceiver.class);
        Bundle bundle2 = new Bundle();
        bundle2.putString("action", "action2");
        denyIntent.putExtras(bundle2);
        PendingIntent denyActionIntent = PendingIntent.getBroadcast(MainActivity.context, 0, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        //android o is for oreo
        /*builder - main notification*/
        Notification.Builder builder;
        // From API 26 on, the builder is bound to channel "123" and takes its importance from that
        // channel; setPriority is used only on the older path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, /*this is the main activity, but it can be any other activity*/
                    fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = new Notification.Builder(this, "123")
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(data.get("title"))
                    .setCategory(Notification.CATEGORY_CALL)
                    .setOngoing(true)
                    .setContentText("Calling...")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(data.get("title")))
                    .setFullScreenIntent(fullScreenPendingIntent,true);
        }else {
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, /*this is the main activity, but it can be any other activity*/
                    fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setOngoing(true)
                    .setContentTitle(data.get("title"))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentText("Calling...")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(data.get("title")))
                    .setFullScreenIntent(fullScreenPendingIntent,true);
        }

        builder.addAction(R.drawable.ic_logo, "Accept", acceptActionIntent);
        builder.addAction(R.drawable.ic_logo, "Reject", denyActionIntent);

        /*vibration*/
        long[] v = {1000, 1000, 1000, 1000, 1000};
        // The pattern starts with a 1000 ms wait, then alternates 1000 ms of vibration and 1000 ms
        // of pause.
        builder.setVibrate(v);

        /*LED*/
        builder.setLights(Color.YELLOW, 3000, 3000);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId="123";
            String channelName="Ping Me";
            // The channel is created after the builder names it but before notify. Creating an
            // existing id again keeps its first settings, so this channel and the missed-call
            // channel "123" share whichever settings were registered first.
            NotificationChannel channel = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }
        //create notification
        if (foregrounded()){
            Log.e( "action", "calling-------------" );
            Intent acceptIntet = new Intent( MainActivity.context, ActionReceiver.class );
            Bundle bundles = new Bundle();
            bundles.putString("action","action1");
            bundles.putBoolean("answer",false);
            acceptIntet.putExtras(bundles);
            MainActivity.context.sendBroadcast(acceptIntet);
        }else {
            mNotificationManager.notify(0 , builder.build());
        }


    }

    /**
     * Posts a notice that clears on tap, titled with the payload's body field and opening
     * MainActivity.
     */
    private void makeNotificationMissedCall(Map<String,String> data){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();


        Intent fullScreenIntent = new Intent(this,MainActivity.class);
        // FLAG_IMMUTABLE stops the receiving app from changing the tap intent.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, /*this is the main activity, but it can be any other activity*/
                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent cancelIntent = new Intent(this, MainActivity.class);
        cancelIntent.putExtra("title", data.get("body"));
        cancelIntent.putExtra("text", data.get("title"));

        //android o is for oreo
        int NOTIFICATION_ID = 0;
        /*builder - main notification*/
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "123")
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(data.get("body"))
                    .setAutoCancel(true)
                    .setContentText("Missed Call")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText("Missed Call"))
                    .setContentIntent(fullScreenPendingIntent);
        }else {
            builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(data.get("body"))
                    .setAutoCancel(true)
                    .setContentText("Missed Call")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText("Missed Call"))
                    .setContentIntent(fullScreenPendingIntent);
        }

        /*vibration*/
        long[] v = {1000, 1000, 1000, 1000, 1000};
        builder.setVibrate(v);

        /*LED*/
        builder.setLights(Color.YELLOW, 3000, 3000);
        builder.setDefaults(Notification.DEFAULT_SOUND);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId="123";
            String channelName="Ping Me";
            int importance=NotificationManager.IMPORTANCE_DEFAULT;

            // Uses the same id "123" as the call notice. Its lights, vibration and private
            // lock-screen setting apply only if this method is the first to register the channel.
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }




        // Id 0 replaces any call notice still showing.
        mNotificationManager.notify(NOTIFICATION_ID , builder.build());
    }
    /**
     * Opens the call screen, or its call notice in the background, from calls/<uid>/incoming,
     * using the same "@@" layout as ActionReceiver. No "answer" extra is set, unlike ActionReceiver.
     */
    private void showIncomingCall(Map<String,String> data) {
        Log.i("eeeeeeeeeeeeeee-------",savePref.getUID());
        // The payload map supplies only the notice title; the caller details come from this
        // database read.
        FirebaseDatabase.getInstance()
                .getReference("calls").child(""+ savePref.getUID()).child("incoming").addListenerForSingleValueEvent( new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.i("eeeeeeeeeeeeeee-------",databaseError.getMessage());
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.i("eeeeeeeeeeeeeee-------",dataSnapshot.toString());

                Object item = dataSnapshot.getValue();
                // A value that is not a string, including a missing node, opens nothing.
                if (item instanceof String) {
                    //answer the call
                    Log.i("eeeeeeeeeeeeeee-----", item.toString());
                    Intent in = new Intent(ChatFirebaseMessagingService.this, ReceviCallActivity.class);
                    in.putExtra("username", savePref.getName());
                    in.putExtra("myid", savePref.getUID());
                    // Same split as ActionReceiver: a record such as a@@video@@Ann gives fdid "a",
                    // calltype "video" and friendname "Ann".
                    in.putExtra("friendname", item.toString().split( "@@" )[2] );
                    in.putExtra("fdid", "" + item.toString().split( "@@" )[0] );
                    in.putExtra("calltype", "" + item.toString().split( "@@" )[1]);
                    in.putExtra("type","in");
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // From Android 10 on, an app in the background may not start an activity: a
                    // full-screen call notice on the call channel opens the screen instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !foregrounded()) {
                        // Ensures "VoipChannel" exists before the notice names it; repeated calls
                        // leave the first registered settings in place.
                        createChannel();
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, new Notification.Builder(ChatFirebaseMessagingService.this, "VoipChannel")
                                .setSmallIcon(R.drawable.ic_logo)
                                .setContentTitle(data.get("title"))
                                .setContentText("Calling...")
                                .setCategory(Notification.CATEGORY_CALL)
                                .setFullScreenIntent(PendingIntent.getActivity(ChatFirebaseMessagingService.this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true)
                                .build());
                    } else {
                        // Reached when the app is visible or on versions below Android 10, where
                        // starting the screen directly is allowed.
                        startActivity(in);
                    }

                }
            }
        });
    }

    /**
     * Separate channel "VoipChannel" that rings with the default ringtone. Its audio usage is
     * voice communication, and its high importance lets a call notice open the call screen.
     */
    public void createChannel(){
        String name = "Voip Channel";
        String id = "VoipChannel";
        String description = "Call Notifications";

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Below API 26 this method creates nothing, and the sound and importance values go unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);

            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
            mChannel.setSound(sound, att);
            Objects.requireNonNull(getSystemService(NotificationManager.class))
                    .createNotificationChannel(mChannel);
        }
    }



    /**
     * getMyMemoryState fills in only this process's importance. Both foreground and visible count,
     * so an app that is visible but not focused still reports true.
     */
    public boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }


}
