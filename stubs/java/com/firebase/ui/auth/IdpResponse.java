/*
 * Stand-in for FirebaseUI Auth's IdpResponse (com.firebase.ui.auth): the sign-in result. The
 * stand-in sign-in screen returns no data, so there is never a response: fromResultIntent gives
 * null, which the library also gives when the user backs out.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }
}
