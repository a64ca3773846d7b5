/*
 * Places an outgoing audio or video call: it loads a call page from the app assets into a WebView
 * and drives it through the Realtime Database node calls/<fid>. onCreate wires the buttons and the
 * WebView. When a roomid extra is present, it clears that node, writes the call request a second
 * later and arms a 30-second timeout. After the page finishes loading, initializePeer starts the
 * page's peer code with myid and watches callend, and closes the screen once it becomes true. Page
 * functions are reached only through callJavascriptFunction, and onDestroy undoes the timers,
 * listeners and page.
 */
package com.dalsano.app.ui.videocall;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class MakeCallActivity extends AppCompatActivity {
    ImageView callendBtn;
    /**
     * Either "audio", which picks audiocall.html and hides the video toggle, or any other value,
     * which picks call.html; it is also sent as the middle part of the call request.
     */
    String calltype;
    /**
     * True from the moment the request is scheduled until switchToControls clears it; the
     * 30-second timeout acts only while it is still true.
     */
    boolean callwaiting;
    /**
     * Key of the node under calls that every database read and write in this activity uses; it
     * comes from the fdid extra.
     */
    String fid;
    String myid;
    TextView outgoingCallTxt;
    Ringtone ringtone;
    /**
     * Only ever tested for null: a non-null roomid extra puts the activity in calling mode.
     */
    String roomId;
    ImageView toggleAudioBtn;
    ImageView toggleVideoBtn;
    ImageView toggleendBtn;
    String type;
    WebView webView;
    String username = "";
    String friendsUsername = "";
    boolean isPeerConnected = false;
    /**
     * All call signalling in this activity lives below this calls reference.
     */
    DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference("calls");
    /**
     * isAudio and isVideo start true and flip on each toggle tap; the page receives their text
     * form.
     */
    boolean isAudio = true;
    boolean isVideo = true;
    boolean callstart = true;
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    String uniqueId = "";
    /**
     * Runs the call request and the 30-second timeout; onDestroy cancels whichever is still
     * pending, and removes the database listeners kept below.
     */
    Handler handler = new Handler();
    ValueEventListener callendListener, availabilityListener, connIdListener;

    /**
     * Posts the script to the WebView's message queue, so evaluateJavascript runs on the UI thread
     * after work already queued there. The leading "javascript:" parses as a JavaScript statement
     * label, so javascript:init("u1") simply calls init("u1"). The result is discarded.
     */
    private void callJavascriptFunction(final String functionString) {
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(functionString, null);
            }
        });
    }

    private String getUniqueID() {
        return UUID.randomUUID().toString();
    }

    private void initializePeer() {
        this.uniqueId = getUniqueID();
        Log.i("peer", this.username + "");
        // JSONObject.quote makes the id a quoted, escaped JavaScript string, so myid u1 gives
        // init("u1") and a quote inside an id cannot break the script.
        callJavascriptFunction("javascript:init(" + JSONObject.quote(this.myid) + ")");
        // Runs once the page has loaded, so init() exists in the page before it is called. The
        // listener stays attached until onDestroy removes it.
        this.callendListener = this.firebaseRef.child(this.fid).child("callend").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("call active---------", error.toString());
                MakeCallActivity.this.ringtone.stop();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The listener fires once with the current value when attached and then on each
                // change; a null value or any value other than "true" leaves the call running.
                if (snapshot.getValue() != null) {
                    Log.i("call active1---------", snapshot.getValue().toString());
                    if (snapshot.getValue().toString().equals("true")) {
                        Log.i("call active---------", snapshot.getValue().toString());
                        MakeCallActivity.this.ringtone.stop();
                        // Removing the whole node clears incoming, callend and the rest, so the
                        // next call starts from nothing.
                        firebaseRef.child(fid).removeValue();
                        MakeCallActivity.this.finish();
                    }
                }
            }
        });
    }

    void listenForConnId() {
        this.connIdListener = this.firebaseRef.child(this.fid).child("connId").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A null connId, as after the node is cleared, is ignored.
                if (snapshot.getValue() == null) {
                    return;
                }
                MakeCallActivity.this.switchToControls();
                MakeCallActivity.this.callJavascriptFunction("javascript:startCall(" + JSONObject.quote(MakeCallActivity.this.fid) + ")");
            }
        });
    }

    private void loadVideoCall() {
        String filepath;
        if (this.calltype.equals("audio")) {
            filepath = "file:android_asset/audiocall.html";
        } else {
            filepath = "file:android_asset/call.html";
        }
        this.webView.loadUrl(filepath);
        // The client is attached just after loadUrl; onPageFinished still arrives, since loading
        // completes later on the UI thread. Each finished load calls initializePeer.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MakeCallActivity.this.initializePeer();
            }
        });
    }

    private void sendCallRequest() {
        // Writes the request as myid, calltype and username joined by "@@", so u1, video and n1
        // give "u1@@video@@n1". The token lookup and the isAvailable listener are attached only
        // after the write succeeds; if it fails, neither is attached.
        this.firebaseRef.child(this.fid).child("incoming").setValue(this.myid + "@@" + this.calltype + "@@" + this.username).addOnSuccessListener(result -> {
            FirebaseDatabase.getInstance().getReference("user/" + this.fid).child("fcmtoken").addListenerForSingleValueEvent(new FcmTokenListener(this));
            // Stored so onDestroy can detach it from isAvailable.
            this.availabilityListener = this.firebaseRef.child(this.fid).child("isAvailable").addValueEventListener(new AvailabilityListener(this));
        });
    }

    private void setupWebView() {
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                if (permissionRequest != null) {
                    permissionRequest.grant(permissionRequest.getResources());
                }
            }
        });
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the page start media playback without a tap inside the WebView.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach the bridge object as window.Android.
        this.webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        // Loading comes last, so the chrome client, JavaScript and the bridge are in place before
        // the page runs.
        loadVideoCall();
    }

    /**
     * Shows the in-call controls in place of the calling screen and stops the timeout from ending
     * the call.
     */
    private void switchToControls() {
        findViewById(R.id.callControlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.makecallLayout).setVisibility(View.INVISIBLE);
        this.callwaiting = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes only this screen; unlike the end buttons it writes nothing to callend.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.ringtone = RingtoneManager.getRingtone(this, this.notification);
        setContentView(R.layout.activity_call);
        this.toggleAudioBtn = findViewById(R.id.toggleAudioBtn);
        this.toggleVideoBtn = findViewById(R.id.toggleVideoBtn);
        this.toggleendBtn = findViewById(R.id.toggleendBtn);
        this.callendBtn = findViewById(R.id.callendBtn);
        this.webView = findViewById(R.id.webView);
        this.outgoingCallTxt = findViewById(R.id.outgoingCallTxt);
        this.username = getIntent().getStringExtra("username");
        this.myid = getIntent().getStringExtra("myid");
        this.friendsUsername = getIntent().getStringExtra("friendname");
        this.fid = getIntent().getStringExtra("fdid");
        this.roomId = getIntent().getStringExtra("roomid");
        this.calltype = getIntent().getStringExtra("calltype");
        this.type = getIntent().getStringExtra("type");
        Log.i("cacaccacacaca-------", this.calltype);
        // The intent must carry calltype, since equals is called on it here and again in
        // loadVideoCall.
        if (this.calltype.equals("audio")) {
            callJavascriptFunction("javascript:toggleVideo(\"false\")");
            this.toggleVideoBtn.setVisibility(View.INVISIBLE);
            findViewById(R.id.toggleVideoLabel).setVisibility(View.INVISIBLE);
        }
        this.toggleAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the flag and sends its text to the page, so the first tap sends
                // toggleAudio("false") and shows the muted icon.
                isAudio = !isAudio;
                callJavascriptFunction("javascript:toggleAudio(\"" + isAudio + "\")");
                toggleAudioBtn.setImageResource(isAudio ? R.drawable.ic_baseline_mic_24 : R.drawable.ic_baseline_mic_off_24);
            }
        });
        this.toggleVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isVideo = !isVideo;
                callJavascriptFunction("javascript:toggleVideo(\"" + isVideo + "\")");
                toggleVideoBtn.setImageResource(isVideo ? R.drawable.ic_baseline_videocam_24 : R.drawable.ic_baseline_videocam_off_24);
            }
        });
        this.toggleendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting callend true is seen by every listener on this node, including the one
                // from initializePeer, before this screen closes.
                firebaseRef.child(fid).child("callend").setValue(Boolean.TRUE);
                MakeCallActivity.this.finish();
            }
        });
        this.callendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("tytytytype----", MakeCallActivity.this.type);
                firebaseRef.child(fid).child("callend").setValue(Boolean.TRUE);
                MakeCallActivity.this.finish();
            }
        });
        // Only permissions not yet granted are requested, with request code 1; when both are
        // granted the array is empty and nothing is asked.
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        String[] permissionArray = permissions.toArray(new String[permissions.size()]);
        if (permissionArray.length > 0) {
            ActivityCompat.requestPermissions(this, permissionArray, 1);
        }
        // Setup runs whether or not a roomid was given, so the page loads in both modes.
        setupWebView();
        if (this.roomId != null) {
            this.outgoingCallTxt.setText("calling ");
            findViewById(R.id.callLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.makecallLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.callControlLayout).setVisibility(View.INVISIBLE);
            // A new call starts on an empty node: a callend, isAvailable or connId left by an
            // earlier call would end or connect this one at once.
            this.firebaseRef.child(this.fid).removeValue();
            // The request is written one second after the clear is issued.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MakeCallActivity.this.sendCallRequest();
                }
            }, 1000L);
            this.callwaiting = true;
            // Unanswered after 30 seconds: end the call and send a missed-call notification
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // callwaiting is false once switchToControls has run, so an answered call is
                    // not ended here.
                    if (MakeCallActivity.this.callwaiting) {
                        firebaseRef.child(fid).child("callend").setValue(Boolean.TRUE);
                        MakeCallActivity.this.firebaseRef.child(MakeCallActivity.this.fid).child("incoming").setValue(null);
                        // Removes the whole node after the two writes, so it is left empty.
                        FirebaseDatabase.getInstance().getReference().child("calls").child("" + MakeCallActivity.this.fid).removeValue();
                        FirebaseDatabase.getInstance().getReference("user/" + MakeCallActivity.this.fid).child("fcmtoken").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError error) {
                            }

                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Reads user/<fid>/fcmtoken and posts a missed-call message to the
                                // Firebase Cloud Messaging send endpoint; the request runs on
                                // OkHttp's own thread and only logs the outcome.
                                String fcmtoken = (String) snapshot.getValue();
                                final OkHttpClient client = new OkHttpClient().newBuilder().build();
                                // JSONObject.quote escapes each value, so a username containing a
                                // quote or backslash still yields valid JSON. The username fills
                                // both title and body, and CLICK_EVENT marks the message as
                                // MISSEDCALL.
                                final RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\r\n  \"to\":" + JSONObject.quote(fcmtoken) + ",\r\n        \"data\" : {\r\n        \"body\" : " + JSONObject.quote(MakeCallActivity.this.username) + ",\r\n        \"title\" : " + JSONObject.quote(MakeCallActivity.this.username) + ",\r\n        \"content_available\" : true,\r\n        \"priority\" : \"high\",\r\n        \"CLICK_EVENT\":\"MISSEDCALL\"\r\n    }\r\n}");
                                Request.Builder builder = new Request.Builder();
                                builder.url("https://fcm.googleapis.com/fcm/send");
                                builder.method("POST", body);
                                builder.addHeader("Authorization", "key=YOUR_FCM_SERVER_KEY");
                                builder.addHeader("Content-Type", "application/json");
                                final Request request = builder.build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.e("HttpService", "onFailure() Request was: " + request);
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // string() reads the whole body and closes it; this
                                        // callback runs on a background thread, so it only logs.
                                        Log.e("response ", "onResponse7777777777777(): " + response.body().string());
                                    }
                                });
                            }
                        });
                        // finish is called right away, without waiting for the token lookup or the
                        // HTTP reply, which go on by themselves.
                        MakeCallActivity.this.finish();
                    }
                }
            }, 30000L);
        }
    }

    @Override
    protected void onDestroy() {
        this.ringtone.stop();
        this.handler.removeCallbacksAndMessages(null);
        // Each listener is set only after a page load or a successful request write, so any of
        // them may still be null, for example when the user leaves before the page finishes.
        if (this.callendListener != null) this.firebaseRef.child(this.fid).child("callend").removeEventListener(this.callendListener);
        if (this.availabilityListener != null) this.firebaseRef.child(this.fid).child("isAvailable").removeEventListener(this.availabilityListener);
        if (this.connIdListener != null) this.firebaseRef.child(this.fid).child("connId").removeEventListener(this.connIdListener);
        // Loading a blank page unloads the call page and its scripts before the activity is
        // destroyed. The plain client keeps that load from setting the call up again.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.loadUrl("about:blank");
        super.onDestroy();
    }

    public void onPeerConnected() {
        this.isPeerConnected = true;
    }
}
