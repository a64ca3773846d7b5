// Stands in for Firebase Authentication's PhoneAuthProvider: the SMS code is "sent" to the log (tag FirebaseAuthStub).
package com.google.firebase.auth;

import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final SecureRandom random = new SecureRandom();

    /**
     * Only onCodeSent or onVerificationFailed is ever called here; the real provider texts the
     * code and may also call onVerificationCompleted when it verifies the number on its own.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        final OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        final String number = options.phoneNumber;
        if (!number.matches("\\+\\d+")) {
            FirebaseAuth.post(() -> callbacks.onVerificationFailed(new FirebaseException("Invalid phone number: " + number)));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        options.auth.sentCodes.put(verificationId, new String[]{number, code});
        Log.i("FirebaseAuthStub", "SMS code for " + number + ": " + code);
        FirebaseAuth.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
