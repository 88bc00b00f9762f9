/*
 * Click handler that only shows a message asking the user to turn off autoplay before enabling
 * notifications; it changes no state.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class AutoplayNotificationsWarningListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public AutoplayNotificationsWarningListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PlayerFragment.showMessageDialog(fragment, "Please disable autoplay for this channel before enabling notifications.");
    }
}
