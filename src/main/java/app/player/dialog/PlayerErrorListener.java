/*
 * Stores the error text in fragment.errorMessage and then shows it in a dialog with three buttons.
 * RETRY re-runs onResume, the neutral button opens wireless settings, and Cancel goes through
 * PlaybackDialogDismissListener, which reports a playback error when no player exists.
 */
package app.player.dialog;

import android.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

/**
 * Failure callback for the active channels request. It runs only while isAdded() holds and offers retry,
 * wireless settings or cancel.
 */
public class PlayerErrorListener implements Response.ErrorListener {
    public final PlayerFragment fragment;

    public PlayerErrorListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // When detached, getString would throw and getActivity returns null, so nothing is shown.
        if (fragment.isAdded()) {
            fragment.errorMessage = fragment.getString(R.string.active_channels_error);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(fragment.getActivity());
            builder1.setMessage(fragment.errorMessage);
            builder1.setPositiveButton("RETRY", new PlayerRetryListener(fragment));
            builder1.setNeutralButton("Wifi Settings", new PlayerWifiSettingsListener(fragment));
            builder1.setNegativeButton("Cancel", new PlaybackDialogDismissListener(fragment));
            builder1.show();
        }
    }
}
