/*
 * Stand-in for FirebaseUI Auth's AuthUI (com.firebase.ui.auth), which no registry here serves:
 * the sign-in intent builder (providers, email provider with new accounts on or off, smart-lock
 * flags) and signOut. The built intent opens the stand-in KickoffActivity, which signs nobody in.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** Signs the current user out of Firebase Auth; the task is already complete. */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** A sign-in provider. */
    public static final class IdpConfig {
        private IdpConfig() {
        }

        /** Builds the email (password) provider. */
        public static final class EmailBuilder {
            public EmailBuilder setAllowNewAccounts(boolean allow) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    /**
     * Builds the intent of the sign-in screen. The stand-in screen signs nobody in, so the
     * providers and smart-lock flags are taken and not used.
     */
    public final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            return this;
        }

        /**
         * The intent of the stand-in KickoffActivity. Like the library, which takes the app's
         * context from FirebaseApp, build() has no Context passed in, so the app's package is read
         * from the running application.
         */
        public Intent build() {
            String packageName;
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                packageName = ((Context) app).getPackageName();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return new Intent().setClassName(packageName, KickoffActivity.class.getName());
        }
    }
}
