// Stands in for Firebase Authentication's PhoneAuthOptions.
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public class PhoneAuthOptions {
    final FirebaseAuth auth;
    String phoneNumber;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions(FirebaseAuth auth) {
        this.auth = auth;
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder(new PhoneAuthOptions(auth));
    }

    public static class Builder {
        private final PhoneAuthOptions options;

        Builder(PhoneAuthOptions options) {
            this.options = options;
        }

        /** No automatic code retrieval here, so the activity and the timeout are not used. */
        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            options.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            options.callbacks = callbacks;
            return this;
        }

        /**
         * build() here checks nothing, while the real builder rejects options that lack required
         * parts such as the callbacks.
         */
        public PhoneAuthOptions build() {
            return options;
        }
    }
}
