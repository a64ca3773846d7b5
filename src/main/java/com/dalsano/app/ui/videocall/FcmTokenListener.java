/*
 * Reads the callee's push token in a single database read, then builds an FCM data message
 * announcing the caller. It posts that message asynchronously with OkHttp and logs the outcome.
 * The CALLACTIVITY click event in the payload is what makes ChatFirebaseMessagingService open the
 * incoming-call screen.
 */
package com.dalsano.app.ui.videocall;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reads the callee's push token (user/<fid>/fcmtoken) and posts the CALLACTIVITY push to it.
 */
class FcmTokenListener implements ValueEventListener {
    private final MakeCallActivity activity;

    FcmTokenListener(MakeCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        String fcmtoken = (String) dataSnapshot.getValue();
        // JSONObject.quote escapes the token and the caller's name so quotes in them cannot break
        // the JSON, and the fields sit under data rather than notification, so the receiving app
        // handles them itself.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\r\n  \"to\":" + JSONObject.quote(fcmtoken) + ",\r\n        \"data\" : {\r\n        \"body\" : " + JSONObject.quote(activity.username + " is Calling ") + ",\r\n        \"title\" : " + JSONObject.quote(activity.username) + ",\r\n        \"content_available\" : true,\r\n        \"priority\" : \"high\",\r\n        \"CLICK_EVENT\":\"CALLACTIVITY\"\r\n    }\r\n}");
        final Request request = new Request.Builder()
                .url("https://fcm.googleapis.com/fcm/send")
                .method("POST", body)
                .addHeader("Authorization", "key=YOUR_FCM_SERVER_KEY")
                .addHeader("Content-Type", "application/json")
                .build();
        // enqueue runs the request on OkHttp's own thread and returns at once; the callbacks only
        // log.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The HttpService and "response " tags are what CallsTest counts to know that a
                // push has finished.
                Log.e("HttpService", "onFailure() Request was: " + request);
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
}
