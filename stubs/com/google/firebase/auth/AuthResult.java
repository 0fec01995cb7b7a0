package com.google.firebase.auth;

/**
 * Stand-in for firebase-auth's AuthResult (not served): the result of a sign-in that succeeded.
 */
public interface AuthResult {
}
