package com.dalsano.app.ui.videocall;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Answers a call. It watches calls/<myid>, the node the caller writes to as its fid, and reads
 * incoming and callend from it.
 */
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
    boolean answer = false;
    boolean callstart = true;
    Uri notification = RingtoneManager.getDefaultUri(1);
    String uniqueId = "";
    /**
     * The database listeners, kept so that onDestroy can remove them.
     */
    ValueEventListener incomingListener, callendListener, connIdListener;

    /**
     * Posted to the UI thread because Firebase callbacks may call this off it.
     */
    private final void callJavascriptFunction(final String str) {
        this.webView.post(new Runnable() {
            @Override
            public final void run() {
                ReceviCallActivity.this.webView.evaluateJavascript(str, null);
            }
        });
    }

    private final String getUniqueID() {
        return UUID.randomUUID().toString();
    }

    private void initializePeer() {
        // uniqueId is assigned before the listeners are attached, so connId is never written as
        // the initial empty value.
        this.uniqueId = getUniqueID();
        Log.i("peer", this.username + "");
        callJavascriptFunction("javascript:init(" + JSONObject.quote(this.myid) + ")");
        // Fires on every change to incoming. A missing value or any value that is not a String is
        // passed on as null, which onCallRequest ignores.
        this.incomingListener = this.firebaseRef.child(this.myid).child("incoming").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("eeeeeeeeeeeeeee-------", error.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String str;
                Log.i("pppppppppppp-------", ReceviCallActivity.this.type + "----" + ReceviCallActivity.this.callstart + "-----" + snapshot);
                Object value = snapshot.getValue();
                if (value instanceof String) {
                    str = (String) value;
                } else {
                    str = null;
                }
                ReceviCallActivity.this.onCallRequest(str);
            }
        });
        this.callendListener = this.firebaseRef.child(this.myid).child("callend").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i("call active---------", error.toString());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The node may be empty before the caller writes anything, or after it is deleted.
                if (snapshot.getValue() == null) {
                    Log.i("callend is null", "" + snapshot.getValue());
                } else {
                    Log.i("call active1---------", snapshot.getValue().toString());
                    if (snapshot.getValue().toString().equals("true")) {
                        Log.i("call active---------", snapshot.getValue().toString());
                        ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                        // Removes this user's whole call node, callend included, so the next
                        // incoming call does not end at once.
                        receviCallActivity.firebaseRef.child(receviCallActivity.myid).removeValue();
                        ReceviCallActivity.this.ringtone.stop();
                        ReceviCallActivity.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Waits for connId under fid. A non-null value switches to the controls and starts the call to
     * fid in the page.
     */
    private void listenForConnId() {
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
        String str;
        if (this.calltype.equals("audio")) {
            str = "file:android_asset/audiocall.html";
        } else {
            str = "file:android_asset/call.html";
        }
        this.webView.loadUrl(str);
        // initializePeer must wait until the page defines init().
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String str2) {
                ReceviCallActivity.this.initializePeer();
            }
        });
        // The audio routing is set when loading starts, not when the page has finished loading.
        AudioManager audioManager = (AudioManager) getApplication().getSystemService("audio");
        audioManager.setMode(3);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Runs again on each change to incoming, so every step here must be safe to repeat.
     */
    private final void onCallRequest(String str) {
        if (str == null) {
            return;
        }
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.callLayout);
        relativeLayout.setVisibility(0);
        ((TextView) findViewById(R.id.incomingCallTxt)).setText(this.friendsUsername + " is calling...");
        // callstart makes the ringtone play only on the first request for type "in". Later updates
        // to incoming do not restart it.
        if (this.type.equals("in") && this.callstart) {
            this.ringtone.play();
            Log.i("ppppprrrrppppppp-------", this.type + "----" + this.callstart);
            this.callstart = false;
        }
        // The answer extra accepts the call without a tap. It does the same writes as the accept
        // button.
        if (this.answer) {
            Log.e("answer exicuted", "" + this.answer);
            RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.callLayout);
            this.ringtone.stop();
            // The caller's connId listener reacts to this write and starts its side of the call.
            this.firebaseRef.child(this.myid).child("connId").setValue(this.uniqueId);
            this.firebaseRef.child(this.myid).child("isAvailable").setValue(Boolean.TRUE);
            relativeLayout2.setVisibility(4);
            switchToControls();
        }
        ((ImageView) findViewById(R.id.acceptBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReceviCallActivity.this.ringtone.stop();
                ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                receviCallActivity.firebaseRef.child(receviCallActivity.myid).child("connId").setValue(receviCallActivity.uniqueId);
                receviCallActivity.firebaseRef.child(receviCallActivity.myid).child("isAvailable").setValue(Boolean.TRUE);
                relativeLayout.setVisibility(4);
                ReceviCallActivity.this.switchToControls();
            }
        });
        ((ImageView) findViewById(R.id.rejectBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReceviCallActivity.this.ringtone.stop();
                ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                // This callee's own callend listener also sees this value. It deletes the node and
                // finishes as well.
                receviCallActivity.firebaseRef.child(receviCallActivity.myid).child("callend").setValue(Boolean.TRUE);
                ReceviCallActivity.this.finish();
            }
        });
    }

    private void setupWebView() {
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                if (permissionRequest != null) {
                    // Grants whatever the page requests. Device access still depends on the
                    // runtime permissions requested in onCreate.
                    permissionRequest.grant(permissionRequest.getResources());
                }
            }
        });
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        this.webView.addJavascriptInterface(new JavascriptBridge(this), "Android");
        loadVideoCall();
    }

    /**
     * Shows the in-call controls and clears callwaiting.
     */
    private final void switchToControls() {
        ((LinearLayout) findViewById(R.id.callControlLayout)).setVisibility(0);
        ((RelativeLayout) findViewById(R.id.makecallLayout)).setVisibility(4);
        this.callwaiting = false;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without writing callend.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.e("eeeeeeeeeeeee", "calllllllll");
        this.ringtone = RingtoneManager.getRingtone(this, this.notification);
        // Dismiss the keyguard, show over the lock screen and turn the screen on
        Window window = getWindow();
        window.addFlags(4194304);
        window.addFlags(524288);
        window.addFlags(2097152);
        setContentView(R.layout.activity_call);
        getWindow().addFlags(4194304);
        this.toggleAudioBtn = (ImageView) findViewById(R.id.toggleAudioBtn);
        this.toggleVideoBtn = (ImageView) findViewById(R.id.toggleVideoBtn);
        this.toggleendBtn = (ImageView) findViewById(R.id.toggleendBtn);
        this.callendBtn = (ImageView) findViewById(R.id.callendBtn);
        this.webView = (WebView) findViewById(R.id.webView);
        this.outgoingCallTxt = (TextView) findViewById(R.id.outgoingCallTxt);
        this.username = getIntent().getStringExtra("username");
        this.myid = getIntent().getStringExtra("myid");
        this.friendsUsername = getIntent().getStringExtra("friendname");
        this.fid = getIntent().getStringExtra("fdid");
        this.roomId = getIntent().getStringExtra("roomid");
        this.calltype = getIntent().getStringExtra("calltype");
        this.type = getIntent().getStringExtra("type");
        // The answer extra defaults to false, which means the user must accept by hand.
        this.answer = getIntent().getBooleanExtra("answer", false);
        Log.e("answer", "answers---------" + this.answer);
        Log.i("cacaccacacaca-------", this.calltype);
        if (this.calltype.equals("audio")) {
            callJavascriptFunction("javascript:toggleVideo(\"false\")");
            this.toggleVideoBtn.setVisibility(4);
            findViewById(R.id.toggleVideoLabel).setVisibility(4);
        }
        this.toggleAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                // Flips the mic state and sends it as "true" or "false". The first tap sends
                // "false".
                receviCallActivity.isAudio = !receviCallActivity.isAudio;
                ReceviCallActivity.this.callJavascriptFunction("javascript:toggleAudio(\"" + ReceviCallActivity.this.isAudio + "\")");
                ReceviCallActivity.this.toggleAudioBtn.setImageResource(ReceviCallActivity.this.isAudio ? R.drawable.ic_baseline_mic_24 : R.drawable.ic_baseline_mic_off_24);
            }
        });
        this.toggleVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                receviCallActivity.isVideo = !receviCallActivity.isVideo;
                ReceviCallActivity.this.callJavascriptFunction("javascript:toggleVideo(\"" + ReceviCallActivity.this.isVideo + "\")");
                ReceviCallActivity.this.toggleVideoBtn.setImageResource(ReceviCallActivity.this.isVideo ? R.drawable.ic_baseline_videocam_24 : R.drawable.ic_baseline_videocam_off_24);
            }
        });
        this.toggleendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                // Writes callend under this user's node, which the caller is listening to.
                receviCallActivity.firebaseRef.child(receviCallActivity.myid).child("callend").setValue(Boolean.TRUE);
                ReceviCallActivity.this.finish();
            }
        });
        this.callendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("tytytytype----", ReceviCallActivity.this.type);
                ReceviCallActivity receviCallActivity = ReceviCallActivity.this;
                receviCallActivity.firebaseRef.child(receviCallActivity.myid).child("callend").setValue(Boolean.TRUE);
                ReceviCallActivity receviCallActivity2 = ReceviCallActivity.this;
                // Also clears incoming, so the incoming listener gets null and does nothing more.
                receviCallActivity2.firebaseRef.child(receviCallActivity2.myid).child("incoming").setValue(null);
                ReceviCallActivity.this.finish();
            }
        });
        ArrayList arrayList = new ArrayList();
        // Only permissions not yet granted are requested, all in one dialog.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CAMERA") != 0) {
            arrayList.add("android.permission.CAMERA");
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.RECORD_AUDIO") != 0) {
            arrayList.add("android.permission.RECORD_AUDIO");
        }
        String[] strArr = (String[]) arrayList.toArray(new String[arrayList.size()]);
        if (strArr.length > 0) {
            ActivityCompat.requestPermissions(this, strArr, 1);
        }
        setupWebView();
        // With a roomid extra, this screen waits for connId under fid instead of only answering.
        if (this.roomId != null) {
            this.outgoingCallTxt.setText("calling ");
            ((RelativeLayout) findViewById(R.id.callLayout)).setVisibility(4);
            ((RelativeLayout) findViewById(R.id.makecallLayout)).setVisibility(0);
            ((LinearLayout) findViewById(R.id.callControlLayout)).setVisibility(4);
            listenForConnId();
        }
    }

    @Override
    protected void onDestroy() {
        this.ringtone.stop();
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

    public final void onPeerConnected() {
        this.isPeerConnected = true;
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends the activity. This does not write callend.
        super.onStop();
        finish();
    }
}
