/*
 * Click handler that opens the fragment's autoplay dialog, passing this fragment to
 * PlayerFragment.showAutoplayDialog; it keeps no other state.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ToggleAutoplayButtonListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ToggleAutoplayButtonListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Same action as ToggleAutoplayListener; both call the static showAutoplayDialog.
        PlayerFragment.showAutoplayDialog(fragment);
    }
}
