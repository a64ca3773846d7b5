/*
 * Runs one side of an audio or video call whose media runs in a local HTML page in a WebView, and
 * the phones signal each other through entries under calls/<userId> in Firebase Realtime Database.
 * The caller (given a roomid extra) clears the callee's node, writes an incoming entry there and
 * sends an FCM push; the receiving side (type "in") shows accept and reject buttons when its own
 * incoming entry appears. Accepting writes connId and isAvailable, which the caller watches before
 * telling the page to start the call. Either side ends the call by setting callend on the callee's
 * node, which both watch.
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
import android.widget.RelativeLayout;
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
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CallActivity extends AppCompatActivity {
    WebView webView;

    ImageView toggleAudioBtn;
    ImageView toggleVideoBtn;

    ImageView callendBtn;
    ImageView toggleendBtn;






    String username = "";
    String friendsUsername = "";
    /**
     * Id of the other party; when this side places the call, calls/<fid> is the callee's node that
     * it writes to and watches.
     */
    String fid;
    String myid;
    String roomId;
    String calltype;
    /**
     * "in" marks the receiving side; any other value is treated as the calling side wherever a
     * callend entry is chosen to write or watch.
     */
    String type;
    TextView outgoingCallTxt;
    boolean isPeerConnected = false;
    /**
     * Parent of the per-user signalling nodes; each calls/<userId> can hold incoming, callend,
     * isAvailable and connId.
     */
    DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference("calls");

    boolean isAudio = true;
    boolean isVideo = true;
    /**
     * Lets the ringtone start only on the first incoming event this screen sees, not on every
     * later change to that entry.
     */
    boolean callstart = true;
    Ringtone ringtone;
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    /**
     * Set to a fresh random value each time the page loads and written as connId on accept; the
     * caller only checks that connId is non-null and never reads this value.
     */
    String uniqueId = "";
    /**
     * True while an outgoing call is unanswered; switchToControls clears it, which turns the
     * 30-second timeout into a no-op.
     */
    boolean callwaiting;
    /**
     * Runs the call request and the 30-second timeout; onDestroy cancels whichever is still
     * pending, and removes the database listeners kept below.
     */
    Handler handler = new Handler();
    /**
     * Kept so onDestroy can detach them; each stays null until its listener is attached.
     */
    ValueEventListener incomingListener, callendListener, availabilityListener, connIdListener;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default ringtone is loaded up front so onCallRequest can play it and every exit path
        // can stop it; onDestroy stops it even if it never played.
        ringtone=RingtoneManager.getRingtone(this,notification);

        setContentView(R.layout.activity_call);

        toggleAudioBtn = findViewById(R.id.toggleAudioBtn);
        toggleVideoBtn = findViewById(R.id.toggleVideoBtn);

        toggleendBtn = findViewById(R.id.toggleendBtn);

        callendBtn = findViewById(R.id.callendBtn);

        webView = findViewById(R.id.webView);
        outgoingCallTxt = findViewById(R.id.outgoingCallTxt);

        // A non-null roomid makes this screen place the call (see below); type picks which node's
        // callend this side writes and watches.
        username = getIntent().getStringExtra("username");
        myid = getIntent().getStringExtra("myid");
        friendsUsername = getIntent().getStringExtra("friendname");
        fid = getIntent().getStringExtra("fdid");
        roomId = getIntent().getStringExtra("roomid");
        calltype = getIntent().getStringExtra("calltype");
        type     = getIntent().getStringExtra("type");

        Log.i("cacaccacacaca-------", calltype);
        // Audio calls hide the video toggle and its label, and loadVideoCall loads audiocall.html
        // instead of call.html.
        if (calltype.equals("audio")) {
            callJavascriptFunction("javascript:toggleVideo(\"false\")");
            toggleVideoBtn.setVisibility(View.INVISIBLE);
            findViewById(R.id.toggleVideoLabel).setVisibility(View.INVISIBLE);
        }

        toggleAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAudio = !isAudio;
                // The flag reaches the page as a quoted string: muting sends toggleAudio("false"),
                // not a boolean.
                callJavascriptFunction("javascript:toggleAudio(\"" + isAudio + "\")");
                toggleAudioBtn.setImageResource(isAudio? R.drawable.ic_baseline_mic_24 : R.drawable.ic_baseline_mic_off_24);
            }
        });

        toggleVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVideo = !isVideo;
                callJavascriptFunction("javascript:toggleVideo(\"" + isVideo + "\")");
                toggleVideoBtn.setImageResource(isVideo? R.drawable.ic_baseline_videocam_24 : R.drawable.ic_baseline_videocam_off_24);
            }
        });

        toggleendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches mark the callee's node: the receiving side writes its own, the
                // caller writes fid's; both sides watch that entry, so the other screen closes
                // too.
                if(type.equals("in")) {

                    firebaseRef.child(myid).child("callend").setValue(true);
                }else{

                    firebaseRef.child(fid).child("callend").setValue(true);

                }
                finish();
            }
        });

        callendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("tytytytype----",type);
                if(type.equals("in")) {
                    // Unlike the other end button, the receiving side also clears its incoming
                    // entry here; the incoming listener then gets null, which onCallRequest
                    // ignores.
                    firebaseRef.child(myid).child("callend").setValue(true);

                    firebaseRef.child(myid).child("incoming").setValue(null);
                }else{

                    firebaseRef.child(fid).child("callend").setValue(true);

                }
                finish();
            }
        });

        // Only permissions not yet granted are requested, and setupWebView below runs at once
        // without waiting for the user's answer.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        String[] permiss = new String[permissions.size()];
        permissions.toArray(permiss);

        if (permiss.length > 0) {
            ActivityCompat.requestPermissions(CallActivity.this,permiss, 1);
        }

        setupWebView();

        // This is the calling side: show the outgoing panel and keep the incoming and control
        // panels hidden until the callee answers.
        if(roomId!=null) {
            outgoingCallTxt.setText("calling ");
            findViewById(R.id.callLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.makecallLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.callControlLayout).setVisibility(View.INVISIBLE);
            // A new call starts on an empty node: a callend, isAvailable or connId left by an
            // earlier call would end or connect this one at once.
            firebaseRef.child(fid).removeValue();

            // The request goes out one second later, after the removal above has been issued.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCallRequest();
                }
            }, 1000);

            callwaiting=true;
            // Unanswered after 30 seconds: end the call and notify the callee of a missed call
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // callwaiting is cleared once the call is answered, so this branch only acts
                    // on an unanswered call.
                    if(callwaiting){
                        firebaseRef.child(fid).child("callend").setValue(true);

                        firebaseRef.child(fid).child("incoming").setValue(null);
                        // Deleting the whole callee node also drops any connId and isAvailable, so
                        // the next call to this user starts from an empty node.
                        FirebaseDatabase.getInstance().getReference().child("calls").child(""+fid).removeValue();

                        FirebaseDatabase.getInstance().getReference("user/"+fid).child("fcmtoken").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The callee's push token is read once; JSONObject.quote escapes
                                // it and the name, so a name such as Al"B is sent as "Al\"B" and
                                // cannot break the JSON.
                                String fcmtoken = (String) dataSnapshot.getValue();

                                OkHttpClient client = new OkHttpClient().newBuilder()
                                        .build();

                                MediaType mediaType = MediaType.parse("application/json");
                                // This payload differs from the call request only in its body text
                                // (the bare name) and its CLICK_EVENT value, MISSEDCALL instead of
                                // CALLACTIVITY.
                                RequestBody body = RequestBody.create(mediaType, "{\r\n  \"to\":" + JSONObject.quote(fcmtoken) + ",\r\n        \"data\" : {\r\n        \"body\" : " + JSONObject.quote(username) + ",\r\n        \"title\" : " + JSONObject.quote(username) + ",\r\n        \"content_available\" : true,\r\n        \"priority\" : \"high\",\r\n        \"CLICK_EVENT\":\"MISSEDCALL\"\r\n    }\r\n}");


                                Request.Builder builder = new Request.Builder();
                                builder.url("https://fcm.googleapis.com/fcm/send");
                                builder.method("POST", body);
                                builder.addHeader("Authorization", "key=YOUR_FCM_SERVER_KEY");
                                builder.addHeader("Content-Type", "application/json");
                                Request request = builder.build();

                                // enqueue sends the request on OkHttp's own threads; both
                                // callbacks only log, so a failed push leaves the call state
                                // unchanged.
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.e("HttpService", "onFailure() Request was: " + request);
                                        e.printStackTrace();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {

                                        Log.e("response ", "onResponse(): " + response.body().string());
                                    }
                                });


                            }

                            @Override
                            public void onCancelled(DatabaseError error) {


                            }
                        } );

                        // The screen closes right after the token lookup is started, without
                        // waiting for the push to be sent.
                        finish();
                    }

                }
            }, 30000);
        }

    }

    private void setupWebView() {
        // Grants the page every resource it asks for, such as camera and microphone capture, with
        // no prompt inside the WebView; the app-level permissions asked for in onCreate still
        // apply.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (request != null) {
                    request.grant(request.getResources());
                }
            }
        });
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the init, startCall and toggle scripts sent through
        // callJavascriptFunction.
        webSettings.setJavaScriptEnabled(true);
        // Lets the page start media playback without a tap, so remote audio and video can play as
        // soon as they arrive.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new JavascriptBridge(this),"Android");

        loadVideoCall();
    }

    private void loadVideoCall() {
        String filepath = "";
        if (calltype.equals("audio"))
            filepath = "file:android_asset/audiocall.html";
        else
            filepath = "file:android_asset/call.html";
        webView.loadUrl(filepath);
        // initializePeer waits for onPageFinished because its init script needs the page loaded;
        // the client is set right after loadUrl, before the local asset has loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                initializePeer();
            }
        });
    }

    private void initializePeer() {
        uniqueId = getUniqueID();
        Log.i("peer", ""+username);
        // The page registers under this user's id; on the calling side startCall is given fid,
        // which is the callee's own myid.
        callJavascriptFunction("javascript:init(" + JSONObject.quote(myid) + ")");
        // Both sides watch their own incoming entry; a request looks like u1@@video@@Ann, and any
        // non-string value, including null after removal, is passed on as null.
        incomingListener = firebaseRef.child(myid).child("incoming").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.i("pppppppppppp-------", type+"----"+callstart+"-----"+snapshot);
                Object typeInfo = snapshot.getValue();
                String ff = null;
                if (typeInfo instanceof String) ff = (String)typeInfo;

                onCallRequest(ff);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("eeeeeeeeeeeeeee-------", error.getMessage());
            }
        });


        // Each side watches the callee's "callend" entry, and stops the ringtone and closes the
        // screen when that entry turns true.
        if(type.equals("in")) {

            callendListener = firebaseRef.child(myid).child("callend").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot.getValue() != null) {
                        Log.i("call active1---------", snapshot.getValue().toString());
                        // The value is compared as text, so a Boolean true and the string "true"
                        // both end the call.
                        if (snapshot.getValue().toString().equals("true")) {
                            Log.i("call active---------", snapshot.getValue().toString());
                            ringtone.stop();
                            if (type.equals("in")) {
                                firebaseRef.child(myid).child("callend").setValue(true);
                            } else {
                                firebaseRef.child(fid).child("callend").setValue(true);
                            }
                            finish();
                        }
                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.i("call active---------", error.toString());
                }
            });
        }else{
            callendListener = firebaseRef.child(fid).child("callend").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        Log.i("call active1---------", snapshot.getValue().toString());
                        if (snapshot.getValue().toString().equals("true")) {
                            Log.i("call active---------", snapshot.getValue().toString());
                            ringtone.stop();
                            if (type.equals("in")) {
                                firebaseRef.child(myid).child("callend").setValue(true);
                            } else {
                                firebaseRef.child(fid).child("callend").setValue(true);
                            }
                            finish();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.i("call active---------", error.toString());
                    ringtone.stop();

                }
            });

        }
    }

    private void onCallRequest(String caller) {
        // Null means no pending request: never written, cleared by the end button, or deleted with
        // the whole node.
        if (caller == null) return;
        RelativeLayout callLayout = findViewById(R.id.callLayout);
        callLayout.setVisibility(View.VISIBLE);
        TextView incomingCallTxt = findViewById(R.id.incomingCallTxt);
        // The label uses the friendname extra, not the name inside the incoming string.
        incomingCallTxt.setText(friendsUsername + " is calling...");


        // Only the receiving side rings; callstart keeps repeated incoming events from restarting
        // the ringtone.
        if(type.equals("in") && callstart) {
            ringtone.play();
            Log.i("ppppprrrrppppppp-------", type+"----"+callstart);
            callstart=false;
        }


        ImageView acceptButton = findViewById(R.id.acceptBtn);
        // setOnClickListener replaces the earlier handler, so repeated incoming events leave one
        // accept and one reject handler.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                ringtone.stop();
                // connId is written before isAvailable; the caller watches isAvailable first, then
                // attaches a connId listener, and starts the call once connId is non-null.
                firebaseRef.child(myid).child("connId").setValue(uniqueId);
                firebaseRef.child(myid).child("isAvailable").setValue(true);

                callLayout.setVisibility(View.INVISIBLE);
                switchToControls();
            }
        });
        ImageView rejectButton = findViewById(R.id.rejectBtn);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                ringtone.stop();

                // Writing callend true on the callee's node closes the caller's screen through its
                // callend listener, as well as this one.
                if(type.equals("in")) {

                    firebaseRef.child(myid).child("callend").setValue(true);
                }else{

                    firebaseRef.child(fid).child("callend").setValue(true);

                }
                finish();
            }
        });
    }

    /**
     * Posts to the WebView's queue so the script runs on the UI thread, whichever thread calls
     * this; the script's result is ignored.
     */
    private void callJavascriptFunction(final String functionString) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(functionString, null);
            }
        });
    }

    private String getUniqueID() {
        return UUID.randomUUID().toString();
    }


    public void onPeerConnected() {
        isPeerConnected = true;
    }

    /**
     * Attached from the caller's isAvailable listener; any non-null connId switches to the
     * controls and starts the call toward fid without reading the value itself.
     */
    private void listenForConnId() {
        connIdListener = firebaseRef.child(fid).child("connId").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue()==null) {
                    return;
                }
                switchToControls();
                callJavascriptFunction("javascript:startCall(" + JSONObject.quote(fid) + ")");
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Shared by both sides: the callee calls it on accept, the caller when connId appears;
     * clearing callwaiting makes the pending 30-second timeout do nothing.
     */
    private void switchToControls() {
        findViewById(R.id.callControlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.makecallLayout).setVisibility(View.INVISIBLE);
        callwaiting =false;

    }




    private void sendCallRequest() {

        firebaseRef.child(fid).child("incoming").setValue(myid+"@@"+calltype+"@@"+username);

        // The callee's push token is read once, at call time, from user/<fid>/fcmtoken.
        FirebaseDatabase.getInstance().getReference("user/"+fid).child("fcmtoken").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String fcmtoken = (String) dataSnapshot.getValue();

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();

                MediaType mediaType = MediaType.parse("application/json");
                // The body text is the caller's name plus " is Calling ", e.g. "Ann is Calling ",
                // and CLICK_EVENT is CALLACTIVITY.
                RequestBody body = RequestBody.create(mediaType, "{\r\n  \"to\":" + JSONObject.quote(fcmtoken) + ",\r\n        \"data\" : {\r\n        \"body\" : " + JSONObject.quote(username + " is Calling ") + ",\r\n        \"title\" : " + JSONObject.quote(username) + ",\r\n        \"content_available\" : true,\r\n        \"priority\" : \"high\",\r\n        \"CLICK_EVENT\":\"CALLACTIVITY\"\r\n    }\r\n}");


                Request.Builder builder = new Request.Builder();
                builder.url("https://fcm.googleapis.com/fcm/send");
                builder.method("POST", body);
                builder.addHeader("Authorization", "key=YOUR_FCM_SERVER_KEY");
                builder.addHeader("Content-Type", "application/json");
                Request request = builder.build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("HttpService", "onFailure() Request was: " + request);
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        Log.e("response ", "onResponse(): " + response.body().string());
                    }
                });


            }

            @Override
            public void onCancelled(DatabaseError error) {


            }
        } );



        // Watches the callee's isAvailable, which the callee's accept button sets to true right
        // after connId.
        availabilityListener = firebaseRef.child(fid).child("isAvailable").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue()==null) {
                    return;
                }
                if (snapshot.getValue().toString() == "true") {
                    listenForConnId();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("call active---------", error.toString());


            }
        });
    }

    /**
     * Runs on every exit path (end buttons, reject, timeout, callend, Back) and detaches each
     * listener from the same path it was added on, with the callend path chosen by type as in
     * initializePeer.
     */
    @Override
    protected void onDestroy() {
        ringtone.stop();
        handler.removeCallbacksAndMessages(null);
        // incomingListener and callendListener are attached together in initializePeer, so one
        // null check covers both; both stay null if the page never finished loading.
        if (incomingListener != null) {
            firebaseRef.child(myid).child("incoming").removeEventListener(incomingListener);
            firebaseRef.child(type.equals("in") ? myid : fid).child("callend").removeEventListener(callendListener);
        }
        if (availabilityListener != null) firebaseRef.child(fid).child("isAvailable").removeEventListener(availabilityListener);
        if (connIdListener != null) firebaseRef.child(fid).child("connId").removeEventListener(connIdListener);
        // Unloading the page on destroy stops its scripts along with the call they run. The plain
        // client keeps the blank page's load from setting the call up again.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("about:blank");
        super.onDestroy();
    }




    /**
     * Back only closes the screen; onDestroy then stops the ringtone and listeners, and no callend
     * entry is written.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


}
