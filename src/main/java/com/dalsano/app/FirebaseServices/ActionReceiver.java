/*
 * Handles the intents that a call notice's Accept and Reject buttons send, and the accept
 * broadcast that is sent directly while the app is visible. An "action1" extra reads the caller
 * record stored as one string at calls/<uid>/incoming. It splits that record on "@@" and opens
 * ReceviCallActivity with the parts and the answer flag. An "action2" extra writes true to
 * calls/<uid>/callend. After either branch, the system dialogs are asked to close.
 */
package com.dalsano.app.FirebaseServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.ui.videocall.ReceviCallActivity;
import com.dalsano.app.ui2.PrefsManager;

public class ActionReceiver extends BroadcastReceiver {

    PrefsManager savePref;

    /**
     * Built when the receiver object is created; only rejectCall uses it, while acceptCall looks
     * up the same calls path again.
     */
    DatabaseReference firebaseRef = FirebaseDatabase.getInstance()
            .getReference("calls");


    @Override
    public void onReceive(Context context, Intent intent) {
        // Set on every broadcast before either branch, because rejectCall and the listener in
        // acceptCall both read the uid and name from it.
        savePref=new PrefsManager(context);
        Bundle bundle = intent.getExtras();
        String action = bundle.getString("action");
        Log.e("FirebaseMessaging", "action-----" + action);
        // Any other action value does nothing here, but the dialogs below are still closed.
        if (action.equals("action1")) {
            boolean answer=bundle.getBoolean("answer",false);
            acceptCall(context,answer);
        } else if (action.equals("action2")) {
            rejectCall();
        }
        // Collapses the notification shade, so it is not left open after a button tap.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    public void acceptCall(Context context,boolean answer) {
        Log.e("FirebaseMessaging", "ssssssssssss-----"+answer);
        FirebaseDatabase mainRef = FirebaseDatabase.getInstance();
        // Reads once: the listener fires a single time with the current value and is then removed.
        mainRef.getReference("calls").child(""+ savePref.getUID()).child("incoming").addListenerForSingleValueEvent( new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.i("eeeeeeeeeeeeeee-------",databaseError.getMessage());
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object item = dataSnapshot.getValue();
                // Only a string value opens the screen; a missing node, which gives null, or a map
                // is ignored.
                if (item instanceof String) {
                    //answer the call
                    Log.i("ffffffff-----", item.toString());
                    Log.i("ffffffff-----", ""+answer);
                    Intent intent = new Intent(context, ReceviCallActivity.class);
                    intent.putExtra("username", savePref.getName());
                    intent.putExtra("myid", savePref.getUID());
                    // A record such as a@@video@@Ann gives fdid "a", calltype "video" and
                    // friendname "Ann", so the record needs at least three parts.
                    intent.putExtra("friendname", item.toString().split( "@@" )[2] );
                    intent.putExtra("fdid", "" + item.toString().split( "@@" )[0] );
                    intent.putExtra("calltype", "" + item.toString().split( "@@" )[1]);
                    intent.putExtra("type","in");
                    intent.putExtra("answer",answer);
                    // A receiver context is not an activity, so the new activity must start in its
                    // own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    public void rejectCall() {
        Log.e("FirebaseMessaging", "savePref.getUID()"+ savePref.getUID());
        //set called denied
        firebaseRef
                .child(""+ savePref.getUID())
                .child("callend").setValue(true);
    }

}
