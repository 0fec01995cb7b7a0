package com.google.firebase.auth;

/**
 * Stand-in for firebase-auth's PhoneAuthCredential (not served): a verification id and the code
 * the user typed for it.
 */
public class PhoneAuthCredential {

    /**
     * Not an AuthCredential here, unlike the real class, which extends it.
     */
    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
