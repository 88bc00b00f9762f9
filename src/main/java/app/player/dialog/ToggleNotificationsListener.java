/*
 * Click handler that calls the static PlayerFragment.showNotificationsDialog with its fragment; it
 * holds nothing except that fragment reference.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ToggleNotificationsListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ToggleNotificationsListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Same action as ToggleNotificationsButtonListener; both call the static
        // showNotificationsDialog.
        PlayerFragment.showNotificationsDialog(fragment);
    }
}
