package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Stand-in for firebase-auth's FirebaseAuthInvalidCredentialsException (not served): a credential
 * whose code is not the one that was sent.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Takes no error code, unlike the real exception, which takes a code and a message and extends
     * FirebaseAuthException.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
