/*
 * Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth.KickoffActivity). It signs
 * nobody in: it ends at once with RESULT_CANCELED and no data, as when the user backs out. The app's
 * manifest must declare it, as the library's manifest does for the real one.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
