// Stand-in for com.google.firebase.abt.AbtException (firebase-abt is not served from Maven
// Central): the exception the A/B-testing helpers throw, with the one constructor the app calls.
package com.google.firebase.abt;

public class AbtException extends Exception {
    public AbtException(String message) {
        super(message);
    }
}
