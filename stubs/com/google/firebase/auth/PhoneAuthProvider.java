package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for firebase-auth's PhoneAuthProvider (not served): a plain phone sign-in service.
 * Each verifyPhoneNumber "sends" a new six-digit code to the number as a line in the device log
 * (tag PhoneAuthProvider) and keeps it under a new verification id, which FirebaseAuth checks.
 */
public class PhoneAuthProvider {

    static final Map<String, String> sentCodes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        sentCodes.put(verificationId, code);
        // The code only goes to the device log; the real provider sends it by SMS.
        Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": " + code + " is your verification code.");
        // Only onCodeSent is ever called, and timeout, activity and token are ignored; the real
        // provider can also report failure or completion.
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }
}
