// Stands in for Firebase Authentication's FirebaseUser: the signed-in phone user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import android.os.SystemClock;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final long signedInAt = SystemClock.elapsedRealtime();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Moves the account to the credential's number: that number now signs in to this uid, the old one no longer does. */
    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        String number = auth.verifiedNumber(credential);
        if (number == null) {
            done.setException(new FirebaseException("The SMS verification code is invalid."));
        } else if (auth.uidByNumber.containsKey(number) && !uid.equals(auth.uidByNumber.get(number))) {
            done.setException(new FirebaseException("This credential is already associated with a different user account."));
        } else {
            auth.uidByNumber.values().remove(uid);
            auth.uidByNumber.put(number, uid);
            done.setResult(null);
        }
        return done.getTask();
    }

    /** Deletes the account: the user is signed out. Needs a sign-in in the last 5 minutes. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        if (SystemClock.elapsedRealtime() - signedInAt > 5 * 60 * 1000) {
            done.setException(new FirebaseException("This operation is sensitive and requires recent authentication."));
            return done.getTask();
        }
        auth.signOut();
        done.setResult(null);
        return done.getTask();
    }
}
