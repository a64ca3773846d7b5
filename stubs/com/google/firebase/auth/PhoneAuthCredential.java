// Stands in for Firebase Authentication's PhoneAuthCredential: a verification id and the code typed for it.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        // As the real one: no credential without a verification id and code.
        if (verificationId == null || smsCode == null)
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without either verificationProof, sessionInfo, temporary proof, or enrollment ID.");
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
