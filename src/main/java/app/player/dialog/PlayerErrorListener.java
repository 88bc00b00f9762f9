package app.player.dialog;

import android.app.AlertDialog;

import c.a.b.q;
import c.a.b.u;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

/**
 * Failure callback for the active channels request. It runs only while O() holds and offers retry,
 * wireless settings or cancel.
 */
public class PlayerErrorListener implements q.a_2 {
    public final PlayerFragment fragment;

    public PlayerErrorListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(u volleyError) {
        if (fragment.O()) {
            fragment.errorMessage = fragment.G(R.string.active_channels_error);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(fragment.l());
            builder1.setMessage(fragment.errorMessage);
            builder1.setPositiveButton("RETRY", new PlayerRetryListener(fragment));
            builder1.setNeutralButton("Wifi Settings", new PlayerWifiSettingsListener(fragment));
            builder1.setNegativeButton("Cancel", new PlaybackDialogDismissListener(fragment));
            builder1.show();
        }
    }
}
