// Stands in for Firebase Authentication: phone sign-in against the codes PhoneAuthProvider "sent" to the log.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /** Verification id -> {phone number, code}. */
    final Map<String, String[]> sentCodes = new HashMap<>();
    /** Phone number -> the uid of the account it signs in to. */
    final Map<String, String> uidByNumber = new HashMap<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** For tests: the next getInstance() starts signed out, with no listeners. */
    public static synchronized void reset() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(final PhoneAuthCredential credential) {
        final TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        post(() -> {
            String number = verifiedNumber(credential);
            if (number == null) {
                result.setException(new FirebaseException("The SMS verification code is invalid."));
                return;
            }
            // A number's first sign-in makes its account; a uid taken over by another number is not reused.
            String uid = uidByNumber.get(number);
            if (uid == null) {
                uid = UUID.nameUUIDFromBytes(number.getBytes(StandardCharsets.UTF_8)).toString();
                if (uidByNumber.containsValue(uid)) uid = UUID.randomUUID().toString();
                uidByNumber.put(number, uid);
            }
            final FirebaseUser user = new FirebaseUser(this, uid);
            result.setResult(() -> user);
            setUser(user);
        });
        return result.getTask();
    }

    /** The number the credential's code was sent to, or null if the code is not the one sent. */
    String verifiedNumber(PhoneAuthCredential credential) {
        String[] sent = sentCodes.get(credential.verificationId);
        return sent != null && sent[1].equals(credential.smsCode) ? sent[0] : null;
    }

    public void signOut() {
        setUser(null);
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;
        for (final AuthStateListener l : new ArrayList<>(listeners)) post(() -> l.onAuthStateChanged(this));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
