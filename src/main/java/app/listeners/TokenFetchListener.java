/*
 * Completion handler for an FCM registration token request. It logs a failure together with its
 * exception and reads the token from the result on success.
 */
package app.listeners;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.melsaro.emadanilive.SettingsSubscribe;

public class TokenFetchListener implements OnCompleteListener<String> {

    public TokenFetchListener(SettingsSubscribe settings) {}

    @Override
    public void onComplete(Task<String> task) {
        // Returning early keeps getResult from being called on a failed task, where it would
        // throw.
        if (!task.isSuccessful()) {
            Log.w("MyFirebaseMsgService", "Fetching FCM registration token failed", task.getException());
            return;
        }
        String token = task.getResult();
    }
}
