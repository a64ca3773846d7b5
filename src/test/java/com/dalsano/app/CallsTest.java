/*
 * Drives the call screens, push handling and notification helpers under Robolectric, against the
 * database AppTest resets. It checks what each one writes under calls/<uid> and which screens and
 * notifications appear. Each test plays both sides of a call: it writes the values the other party
 * would write, then runs the main looper, sometimes for set stretches of time to reach timeouts.
 * It then reads the database or the screen state. setUp stores the user as "me" and records every
 * media player so ringing can be checked. Push requests finish on OkHttp threads, so they are
 * awaited through the log rather than the looper.
 */
package com.dalsano.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalsano.app.FirebaseServices.ActionReceiver;
import com.dalsano.app.FirebaseServices.ChatFirebaseMessagingService;
import com.dalsano.app.FirebaseServices.NotificationUtils;
import com.dalsano.app.ui.videocall.CallActivity;
import com.dalsano.app.ui.videocall.JavascriptBridge;
import com.dalsano.app.ui.videocall.MakeCallActivity;
import com.dalsano.app.ui.videocall.ReceviCallActivity;
import com.dalsano.app.ui2.NotificationDismissActivity;
import com.dalsano.app.ui2.PrefsManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CallsTest extends AppTest {
    private Application app;
    /**
     * Every media player made during a test, filled by the create listener below.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefsManager prefs = new PrefsManager(app);
        prefs.setUID("me");
        prefs.setname("Me");
        // Ringtones play only with the ring volume up, and the media player shadow needs media info.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The listener fires for each new player, including ringtone players made inside the call
        // screens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private boolean ringing() {
        // Ringing means any recorded player is in the started state; a stopped or released
        // ringtone no longer counts.
        return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static ValueEventListener into(List<Object> seen) {
        return new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { seen.add(snapshot.getValue()); }
            @Override public void onCancelled(DatabaseError error) { }
        };
    }

    private static List<Object> watch(String path) {
        List<Object> seen = new ArrayList<>();
        ref(path).addValueEventListener(into(seen));
        // Idling delivers the first value, so the list starts with the path's state before the
        // test acts.
        idle();
        return seen;
    }

    /** A call screen started with the extras ChatActivity and the push service send. */
    private <T extends Activity> T call(Class<T> screen, String calltype, String type, boolean answer) {
        return start(screen, calltype, type, answer).get();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, String calltype, String type, boolean answer) {
        // Bob is the other party: "in" screens read incoming under calls/me, while "out" screens
        // write under calls/bob.
        Intent intent = new Intent(app, screen).putExtra("username", "Me").putExtra("myid", "me")
                .putExtra("friendname", "Bob").putExtra("fdid", "bob").putExtra("calltype", calltype)
                .putExtra("type", type).putExtra("answer", answer);
        // Only outgoing calls carry a room id.
        if (type.equals("out")) intent.putExtra("roomid", "room");
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Finishes loading the call page (an asset) as the WebView would, so the screen calls init(). */
    private static ShadowWebView loadPage(Activity screen) throws IOException {
        WebView web = screen.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        // Opening the asset fails the test if the loaded URL names no packaged page;
        // "file:android_asset/call.html" opens "call.html".
        screen.getAssets().open(page.getLastLoadedUrl().replace("file:android_asset/", "")).close();
        // The shadow WebView never finishes loading by itself, so the callback is invoked by hand,
        // which is what makes the screen run init with its own id.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        idle();
        return page;
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Push requests made so far: each one logs its failure (no network here) or the response. */
    private static void awaitPushes(int count) throws InterruptedException {
        // Up to 600 polls of 50 ms, about 30 s, since the requests finish on OkHttp threads that
        // the main looper does not drive.
        for (int i = 0; i < 600 && pushes() < count; i++) Thread.sleep(50);
        assertEquals(count, pushes());
    }

    private static int pushes() {
        // FcmTokenListener logs either a failure under HttpService or a reply under "response ",
        // so each push it makes adds one entry.
        return ShadowLog.getLogsForTag("HttpService").size() + ShadowLog.getLogsForTag("response ").size();
    }

    @Test
    public void outgoingCallRingsTheCalleeConnectsOnAnswerAndEndsUnansweredAfter30s() throws Exception {
        // Records every value of bob's callend, starting with null, so the hang-ups can be
        // counted.
        List<Object> ends = watch("calls/bob/callend");
        MakeCallActivity video = call(MakeCallActivity.class, "video", "out", false);
        ShadowWebView page = loadPage(video);
        assertEquals("file:android_asset/call.html", page.getLastLoadedUrl());
        assertEquals("javascript:init(\"me\")", page.getLastEvaluatedJavascript());
        assertTrue(page.getJavascriptInterface("Android") instanceof JavascriptBridge);
        // Right after the page loads, nothing has been written for the callee yet.
        assertNull(read("calls/bob/incoming"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The incoming value joins caller id, call type and caller name with "@@", taken from the
        // extras myid, calltype and username.
        assertEquals("me@@video@@Me", read("calls/bob/incoming"));
        awaitPushes(1);

        // Plays the callee's side: it marks itself available and then publishes its connection id,
        // which moves the caller into the call with startCall on bob.
        ref("calls/bob/isAvailable").setValue(true);
        ref("calls/bob/connId").setValue("c1");
        idle();
        assertEquals(View.VISIBLE, shown(video, R.id.callControlLayout));
        assertEquals(View.INVISIBLE, shown(video, R.id.makecallLayout));
        assertEquals("javascript:startCall(\"bob\")", page.getLastEvaluatedJavascript());
        click(video, R.id.toggleAudioBtn);
        // Each toggle turns its stream off on the first press, passed to the page as the string
        // "false".
        assertEquals("javascript:toggleAudio(\"false\")", page.getLastEvaluatedJavascript());
        click(video, R.id.toggleVideoBtn);
        assertEquals("javascript:toggleVideo(\"false\")", page.getLastEvaluatedJavascript());
        // Once connected, running 31 s past the unanswered limit does not close the screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(video.isFinishing());
        click(video, R.id.callendBtn);
        assertTrue(video.isFinishing());
        // Hanging up writes true to bob's callend exactly once.
        assertEquals(1, Collections.frequency(ends, true));

        MakeCallActivity audio = call(MakeCallActivity.class, "audio", "out", false);
        assertEquals(View.INVISIBLE, shown(audio, R.id.toggleVideoBtn));
        assertEquals(View.INVISIBLE, shown(audio, R.id.toggleVideoLabel));
        assertEquals("file:android_asset/audiocall.html", loadPage(audio).getLastLoadedUrl());
        // The audio call is never answered, so after 30 s it ends by itself: it writes callend,
        // removes bob's whole node and finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, Collections.frequency(ends, true));
        assertNull(read("calls/bob"));
        assertTrue(audio.isFinishing());
        awaitPushes(3);
    }

    @Test
    public void incomingCallRingsAndIsAcceptedRejectedAnsweredOrEndedByTheCaller() throws IOException {
        // The value a caller would have written, which the screen reads to show Bob's name.
        ref("calls/me/incoming").setValue("bob@@video@@Bob");
        ReceviCallActivity accepted = call(ReceviCallActivity.class, "video", "in", false);
        loadPage(accepted);
        assertEquals(View.VISIBLE, shown(accepted, R.id.callLayout));
        assertEquals("Bob is calling...", ((TextView) accepted.findViewById(R.id.incomingCallTxt)).getText().toString());
        assertTrue(ringing());
        // Accepting stops the ringtone, publishes a connection id and isAvailable for the caller,
        // and swaps the ringing layout for the call controls.
        click(accepted, R.id.acceptBtn);
        assertFalse(ringing());
        assertNotNull(read("calls/me/connId"));
        assertEquals(true, read("calls/me/isAvailable"));
        assertEquals(View.VISIBLE, shown(accepted, R.id.callControlLayout));
        assertEquals(View.INVISIBLE, shown(accepted, R.id.callLayout));
        // The caller hanging up clears the user's call node and closes the screen.
        ref("calls/me/callend").setValue(true);
        idle();
        assertNull(read("calls/me"));
        assertTrue(accepted.isFinishing());

        List<Object> ends = watch("calls/me/callend");
        ref("calls/me/incoming").setValue("bob@@video@@Bob");
        ReceviCallActivity rejected = call(ReceviCallActivity.class, "video", "in", false);
        loadPage(rejected);
        // Rejecting writes callend so the caller learns of it, then clears the node and closes.
        click(rejected, R.id.rejectBtn);
        assertTrue(ends.contains(true));
        assertNull(read("calls/me"));
        assertTrue(rejected.isFinishing());

        ref("calls/me/incoming").setValue("bob@@video@@Bob");
        // The answer extra, as the notification's accept action sets it, accepts as soon as the
        // page loads, with no button press.
        ActivityController<ReceviCallActivity> answered = start(ReceviCallActivity.class, "video", "in", true);
        loadPage(answered.get());
        assertEquals(true, read("calls/me/isAvailable"));
        assertEquals(View.VISIBLE, shown(answered.get(), R.id.callControlLayout));
        // Once closed, the screen does not answer a later call.
        answered.destroy();
        ref("calls/me").removeValue();
        put("calls/me/incoming", "al@@video@@Al");
        idle();
        assertNull(read("calls/me/isAvailable"));
    }

    @Test
    public void theCallScreenStopsRingingAndClosesWhenTheCallerHangsUp() throws IOException {
        ref("calls/me/incoming").setValue("bob@@video@@Bob");
        CallActivity in = call(CallActivity.class, "video", "in", false);
        loadPage(in);
        assertTrue(ringing());
        put("calls/me/callend", true);
        idle();
        assertFalse(ringing());
        assertTrue(in.isFinishing());
    }

    @Test
    public void aCallIsNotEndedOrConnectedByWhatAnEarlierCallLeft() throws IOException {
        // Both caller screens are checked, each starting with callend, isAvailable and connId left
        // in bob's node.
        for (Class<? extends Activity> screen : Arrays.asList(CallActivity.class, MakeCallActivity.class)) {
            put("calls/bob/callend", true);
            put("calls/bob/isAvailable", true);
            put("calls/bob/connId", "old");
            ActivityController<? extends Activity> caller = start(screen, "video", "out", false);
            loadPage(caller.get());
            // A second later, the leftovers have neither closed the screen nor moved it past the
            // calling layout.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(caller.get().isFinishing());
            assertEquals(View.VISIBLE, shown(caller.get(), R.id.makecallLayout));
            caller.destroy();
        }
    }

    @Test
    public void anEndedCallLeavesLaterCallsToTheFriendAlone() throws IOException {
        // Each caller screen is hung up and destroyed; then bob's node is refilled as a new call
        // from Al, and Al also calls the user.
        for (Class<? extends Activity> screen : Arrays.asList(CallActivity.class, MakeCallActivity.class)) {
            ActivityController<? extends Activity> ended = start(screen, "video", "out", false);
            loadPage(ended.get());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            click(ended.get(), R.id.callendBtn);
            ended.destroy();
            ref("calls/bob").removeValue();
            put("calls/bob/incoming", "al@@video@@Al");
            put("calls/bob/isAvailable", true);
            put("calls/bob/connId", "c2");
            put("calls/me/incoming", "al@@video@@Al");
            // Thirty seconds later the old screen shows neither the call controls nor the ringing
            // layout, so it joined neither call.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(View.INVISIBLE, shown(ended.get(), R.id.callControlLayout));
            assertEquals(View.INVISIBLE, shown(ended.get(), R.id.callLayout));
            put("calls/bob/callend", true);
            idle();
            // Al's incoming value survives a later callend, so the old screen did not clear bob's
            // node in response.
            assertEquals("al@@video@@Al", read("calls/bob/incoming"));
        }
    }

    private static RemoteMessage push(String event) {
        Bundle data = new Bundle();
        data.putString("CLICK_EVENT", event);
        data.putString("title", "Bob");
        data.putString("body", "Bob");
        return new RemoteMessage(data);
    }

    @Test
    public void pushOpensTheIncomingCallOrPostsTheMissedCallAndIgnoresOthers() {
        // The push names no caller, so the service reads it from calls/me/incoming:
        // "bob@@audio@@Bob" gives fdid bob, calltype audio and friendname Bob.
        ref("calls/me/incoming").setValue("bob@@audio@@Bob");
        ChatFirebaseMessagingService service = Robolectric.setupService(ChatFirebaseMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        service.onMessageReceived(push("CHAT"));
        idle();
        // A CHAT event starts no screen and posts no notification.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(push("CALLACTIVITY"));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReceviCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Bob", started.getStringExtra("friendname"));
        assertEquals("bob", started.getStringExtra("fdid"));
        assertEquals("audio", started.getStringExtra("calltype"));

        service.onMessageReceived(push("MISSEDCALL"));
        // The missed-call notice is posted with id 0.
        Notification missed = shadowOf(manager).getNotification(0);
        assertEquals("123", missed.getChannelId());
        assertEquals("Missed Call", missed.extras.getString(Notification.EXTRA_TEXT));

        // In the background the call comes as a full-screen notice that opens the call screen.
        toBackground();
        service.onMessageReceived(push("CALLACTIVITY"));
        idle();
        // No activity starts directly; the call-screen intent is read back from the notification's
        // full-screen intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        started = shadowOf(shadowOf(manager).getNotification(0).fullScreenIntent).getSavedIntent();
        assertEquals(ReceviCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("fdid"));
    }

    private void toBackground() {
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        // A cached-importance entry for the app's own process is what makes NotificationUtils
        // treat the app as in the background.
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(cached));
    }

    @Test
    public void notificationActionsAcceptOrRejectTheCall() {
        ref("calls/me/incoming").setValue("bob@@video@@Bob");
        // action1 with answer true is the accept action: it reads the caller from the database and
        // starts the call screen with answer set.
        new ActionReceiver().onReceive(app, new Intent().putExtra("action", "action1").putExtra("answer", true));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReceviCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("fdid"));
        assertTrue(started.getBooleanExtra("answer", false));

        // action2 is the reject action and writes callend for the user.
        new ActionReceiver().onReceive(app, new Intent().putExtra("action", "action2"));
        idle();
        assertEquals(true, read("calls/me/callend"));
    }

    @Test
    public void notificationsAreFlashedDismissedAndClearedAndTheToneIsPlayed() {
        String tone = "content://media/internal/audio/media/7";
        new PrefsManager(app).setMsgTone(tone);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationUtils utils = new NotificationUtils(app);
        // flashNoti posts notification 1234 on channel "1234", whose sound is the tone saved in
        // preferences.
        utils.flashNoti();
        assertEquals("1234", shadowOf(manager).getNotification(1234).getChannelId());
        assertEquals(Uri.parse(tone), manager.getNotificationChannel("1234").getSound());

        // The dismiss intent opens NotificationDismissActivity, which cancels the notification and
        // finishes at once.
        Intent dismiss = shadowOf(NotificationDismissActivity.getDismissIntent(1234, app)).getSavedIntent();
        assertTrue(Robolectric.buildActivity(NotificationDismissActivity.class, dismiss).setup().get().isFinishing());
        assertNull(shadowOf(manager).getNotification(1234));

        utils.flashNoti();
        // clearNotifications removes every notification the app has posted.
        NotificationUtils.clearNotifications(app);
        assertEquals(0, shadowOf(manager).size());

        // The sound played is the bundled raw notification resource, not the saved tone.
        utils.playNotificationSound();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.dalsano.app/raw/notification")), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Before toBackground the app counts as in the foreground; the process entry set by
        // toBackground flips the result.
        assertFalse(NotificationUtils.isAppIsInBackground(app));
        toBackground();
        assertTrue(NotificationUtils.isAppIsInBackground(app));
    }
}
