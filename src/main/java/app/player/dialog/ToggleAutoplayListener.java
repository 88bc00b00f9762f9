/*
 * Click handler that hands its fragment to the static PlayerFragment.showAutoplayDialog; its only
 * state is that fragment reference.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ToggleAutoplayListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ToggleAutoplayListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Same action as ToggleAutoplayButtonListener; both call the static showAutoplayDialog.
        PlayerFragment.showAutoplayDialog(fragment);
    }
}
