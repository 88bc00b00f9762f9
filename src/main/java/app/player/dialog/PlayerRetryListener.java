package app.player.dialog;

import android.content.DialogInterface;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

/**
 * Retry button of the player error dialog. It delegates to fragment.onResume().
 */
public class PlayerRetryListener implements DialogInterface.OnClickListener {
    public final PlayerFragment fragment;

    public PlayerRetryListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onResume();
    }
}
