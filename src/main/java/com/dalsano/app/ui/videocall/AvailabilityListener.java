package com.dalsano.app.ui.videocall;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Watches calls/<fid>/isAvailable; once the callee turns it true, the caller waits for its connId.
 */
class AvailabilityListener implements ValueEventListener {
    private final MakeCallActivity activity;

    AvailabilityListener(MakeCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if (Boolean.TRUE.equals(snapshot.getValue())) {
            activity.listenForConnId();
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
