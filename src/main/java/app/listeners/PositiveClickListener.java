package app.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melsaro.emadanilive.FirebaseActions;

/**
 * "Yes" of the Main Masjid prompt: the channel just subscribed for autoplay becomes the Main
 * Masjid (its mount from the topic, its description as given), replacing any earlier one; then
 * the settings page opens and the activity finishes.
 */
public class PositiveClickListener implements DialogInterface.OnClickListener {
    public final FirebaseActions activity;

    public PositiveClickListener(FirebaseActions activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString("main_masjid_mount", activity.topic.replace("emadanilive_autoplay_", ""));
        editor.putString("main_masjid_desc", activity.streamDescription);
        editor.apply();
        dialog.dismiss();
        activity.openSettingsAndFinish();
    }
}
