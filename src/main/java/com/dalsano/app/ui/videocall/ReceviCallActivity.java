/*
 * Shows an incoming audio or video call over the lock screen and lets the user accept or reject
 * it. After the call page loads in the WebView, initializePeer starts the page's peer code and
 * watches calls/<myid>. Each incoming value goes to onCallRequest, which shows the accept screen
 * and rings, and a callend of true closes the activity. Accepting, by tap or through the answer
 * extra, writes connId and isAvailable under that same node. In roomid mode it also watches
 * calls/<fid>/connId and starts the page's call to fid. Leaving the foreground finishes the
 * activity, and onDestroy detaches the listeners and unloads the page.
 */
package com.dalsano.app.ui.videocall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class ReceviCallActivity extends AppCompatActivity {
    ImageView callendBtn;
    String calltype;
    boolean callwaiting;
    String fid;
    String myid;
    TextView outgoingCallTxt;
    Ringtone ringtone;
    String roomId;
    ImageView toggleAudioBtn;
    ImageView toggleVideoBtn;
    ImageView toggleendBtn;
    String type;
    WebView webView;
    String username = "";
    String friendsUsername = "";
    boolean isPeerConnected = false;
    DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference("calls");
    boolean isAudio = true;
    boolean isVideo = true;
    /**
     * Set from the answer extra; when true, the first incoming value is accepted without a tap.
     */
    boolean answer = false;
    /**
     * Guards the ringtone so it starts only on the first incoming event while type is "in",
     * because the incoming listener fires again on every change.
     */
    boolean callstart = true;
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    /**
     * Holds a fresh UUID from each page load; it is written as connId when the call is accepted.
     */
    String uniqueId = "";
    /**
     * The database listeners, kept so that onDestroy can remove them.
     */
    ValueEventListener incomingListener, callendListener, connIdListener;

    /**
     * Queues the script on the WebView's UI thread; the leading "javascript:" parses as a
     * statement label, so the call after it runs as written.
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
        // The UUID is made before the listeners attach, so an accept triggered by their first
        // callback already writes this value.
        this.uniqueId = getUniqueID();
        Log.i("peer", this.username + "");
        callJavascriptFunction("javascript:init(" + JSONObject.quote(this.myid) + ")");
        this.incomingListener = this.firebaseRef.child(this.myid).child("incoming").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("eeeeeeeeeeeeeee-------", error.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String caller;
                Log.i("pppppppppppp-------", ReceviCallActivity.this.type + "----" + ReceviCallActivity.this.callstart + "-----" + snapshot);
                Object value = snapshot.getValue();
                // Only a string counts as a request; null or any other type reaches onCallRequest
                // as null and is ignored there.
                if (value instanceof String) {
                    caller = (String) value;
                } else {
                    caller = null;
                }
                ReceviCallActivity.this.onCallRequest(caller);
            }
        });
        this.callendListener = this.firebaseRef.child(this.myid).child("callend").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("call active---------", error.toString());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    Log.i("callend is null", "" + snapshot.getValue());
                } else {
                    Log.i("call active1---------", snapshot.getValue().toString());
                    if (snapshot.getValue().toString().equals("true")) {
                        Log.i("call active---------", snapshot.getValue().toString());
                        // Deleting calls/<myid> also clears incoming, so the next incoming
                        // callback carries null.
                        firebaseRef.child(myid).removeValue();
                        ReceviCallActivity.this.ringtone.stop();
                        ReceviCallActivity.this.finish();
                    }
                }
            }
        });
    }

    private void listenForConnId() {
        // Attached only in roomid mode; each non-null connId under calls/<fid> shows the controls
        // and calls the page's startCall with fid, e.g. startCall("u2").
        this.connIdListener = this.firebaseRef.child(this.fid).child("connId").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    return;
                }
                ReceviCallActivity.this.switchToControls();
                ReceviCallActivity.this.callJavascriptFunction("javascript:startCall(" + JSONObject.quote(ReceviCallActivity.this.fid) + ")");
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
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ReceviCallActivity.this.initializePeer();
            }
        });
        // Puts audio in communication mode with the speaker off; this happens when the page loads,
        // before the call is accepted.
        AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    private void onCallRequest(String caller) {
        // Runs on every incoming change; a null caller leaves the screen as it is.
        if (caller == null) {
            return;
        }
        final RelativeLayout callLayout = findViewById(R.id.callLayout);
        callLayout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.incomingCallTxt)).setText(this.friendsUsername + " is calling...");
        // type must be non-null here; only "in" rings, and callstart drops to false so later
        // callbacks do not restart the ringtone.
        if (this.type.equals("in") && this.callstart) {
            this.ringtone.play();
            Log.i("ppppprrrrppppppp-------", this.type + "----" + this.callstart);
            this.callstart = false;
        }
        // With the answer extra set, accepting happens here on the first request, with the same
        // writes as the accept button.
        if (this.answer) {
            Log.e("answer exicuted", "" + this.answer);
            this.ringtone.stop();
            // connId gets this load's UUID and isAvailable gets true, both under calls/<myid>, the
            // node the request arrived on.
            this.firebaseRef.child(this.myid).child("connId").setValue(this.uniqueId);
            this.firebaseRef.child(this.myid).child("isAvailable").setValue(Boolean.TRUE);
            callLayout.setVisibility(View.INVISIBLE);
            switchToControls();
        }
        // setOnClickListener replaces the earlier listener, so repeated callbacks still leave one
        // handler on each button.
        findViewById(R.id.acceptBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceviCallActivity.this.ringtone.stop();
                firebaseRef.child(myid).child("connId").setValue(uniqueId);
                firebaseRef.child(myid).child("isAvailable").setValue(Boolean.TRUE);
                callLayout.setVisibility(View.INVISIBLE);
                ReceviCallActivity.this.switchToControls();
            }
        });
        findViewById(R.id.rejectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceviCallActivity.this.ringtone.stop();
                // A true callend is seen by every listener on calls/<myid>/callend, including this
                // activity's own, which removes the node.
                firebaseRef.child(myid).child("callend").setValue(Boolean.TRUE);
                ReceviCallActivity.this.finish();
            }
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
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach the bridge object as window.Android.
        this.webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        loadVideoCall();
    }

    private void switchToControls() {
        findViewById(R.id.callControlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.makecallLayout).setVisibility(View.INVISIBLE);
        this.callwaiting = false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.e("eeeeeeeeeeeee", "calllllllll");
        this.ringtone = RingtoneManager.getRingtone(this, this.notification);
        // Dismiss the keyguard, show over the lock screen and turn the screen on
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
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
        // Defaults to false when the extra is absent.
        this.answer = getIntent().getBooleanExtra("answer", false);
        Log.e("answer", "answers---------" + this.answer);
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
                // The in-call end button writes only callend; the end button on the calling screen
                // also clears incoming.
                firebaseRef.child(myid).child("callend").setValue(Boolean.TRUE);
                ReceviCallActivity.this.finish();
            }
        });
        this.callendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("tytytytype----", ReceviCallActivity.this.type);
                firebaseRef.child(myid).child("callend").setValue(Boolean.TRUE);
                // Clearing incoming as well leaves no request behind on calls/<myid>.
                firebaseRef.child(myid).child("incoming").setValue(null);
                ReceviCallActivity.this.finish();
            }
        });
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
        setupWebView();
        // roomid mode reuses the calling layout and waits for connId under calls/<fid>.
        if (this.roomId != null) {
            this.outgoingCallTxt.setText("calling ");
            findViewById(R.id.callLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.makecallLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.callControlLayout).setVisibility(View.INVISIBLE);
            listenForConnId();
        }
    }

    @Override
    protected void onDestroy() {
        this.ringtone.stop();
        // incomingListener and callendListener are assigned together in initializePeer, so one
        // null check covers both; before the page loads, neither exists.
        if (this.incomingListener != null) {
            this.firebaseRef.child(this.myid).child("incoming").removeEventListener(this.incomingListener);
            this.firebaseRef.child(this.myid).child("callend").removeEventListener(this.callendListener);
        }
        if (this.connIdListener != null) this.firebaseRef.child(this.fid).child("connId").removeEventListener(this.connIdListener);
        // Unloads the call page so its scripts stop before the activity is destroyed. The plain
        // client keeps that load from setting the call up again.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.loadUrl("about:blank");
        super.onDestroy();
    }

    public void onPeerConnected() {
        this.isPeerConnected = true;
    }

    @Override
    protected void onStop() {
        // Once the activity is no longer visible it finishes, and onDestroy then stops the
        // ringtone and detaches the listeners.
        super.onStop();
        finish();
    }
}
