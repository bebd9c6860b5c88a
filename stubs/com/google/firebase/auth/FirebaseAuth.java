// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): the signed-in user is the phone
// number a test supplies with setSignInPhoneNumber, else there is none.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static String phoneNumber;

    private FirebaseAuth() {
    }

    /** The phone number of the user a phone sign-in yields (null: nobody signs in). */
    public static synchronized void setSignInPhoneNumber(String phone) {
        phoneNumber = phone;
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) {
            return phoneNumber == null ? null : new FirebaseUser(phoneNumber);
        }
    }
}
