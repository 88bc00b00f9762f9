/*
 * Cancel button of the player error dialog. It reports a playback error before dismissing when no
 * player exists.
 */
package app.player.dialog;

import android.content.DialogInterface;

import com.melsaro.emadanilive.PlayerService;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class PlaybackDialogDismissListener implements DialogInterface.OnClickListener {
    public final PlayerFragment fragment;

    public PlaybackDialogDismissListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // PlayerService.player is a static field; the status message is shown only when it is
        // null.
        if (PlayerService.player == null) {
            fragment.showStatusMessage(fragment.getString(R.string.playback_error));
        }
        dialog.dismiss();
    }
}
