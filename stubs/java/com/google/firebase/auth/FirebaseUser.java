/*
 * Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase.auth): only the user's
 * id, display name and email. Made only by tests, with FirebaseAuth.setCurrentUserForTest.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    public FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
