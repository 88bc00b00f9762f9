/*
 * Click handler that opens the notifications dialog by passing its fragment to
 * PlayerFragment.showNotificationsDialog; it keeps no other state.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ToggleNotificationsButtonListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ToggleNotificationsButtonListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Same action as ToggleNotificationsListener; both call the static showNotificationsDialog.
        PlayerFragment.showNotificationsDialog(fragment);
    }
}
