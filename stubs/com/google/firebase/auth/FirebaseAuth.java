package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for firebase-auth's FirebaseAuth (not served): signs in with a phone credential only
 * when its code is the one PhoneAuthProvider sent under that verification id. A code signs in once.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        // The code is checked against PhoneAuthProvider's local map, not by Firebase's servers,
        // and the result carries no user.
        String sent = PhoneAuthProvider.sentCodes.get(credential.verificationId);
        if (sent == null || !sent.equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification code is invalid."));
        }
        PhoneAuthProvider.sentCodes.remove(credential.verificationId);
        return Tasks.forResult(new AuthResult() {
        });
    }
}
