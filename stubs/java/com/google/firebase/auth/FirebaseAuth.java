/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase.auth), which no registry
 * here serves. Nobody is signed in: getCurrentUser() gives null unless a test has set a user with
 * setCurrentUserForTest. Nothing in the app or the other stand-ins sets one; signOut() clears it.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private static volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests only: the user the next getCurrentUser() calls return (null: signed out). */
    public static void setCurrentUserForTest(FirebaseUser user) {
        currentUser = user;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
