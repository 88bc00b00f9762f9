package app.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.FirebaseActions;

/**
 * "No" of the Main Masjid prompt: the Main Masjid is left as it was; the settings page opens and
 * the activity finishes.
 */
public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final FirebaseActions activity;

    public NegativeClickListener(FirebaseActions activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.openSettingsAndFinish();
    }
}
