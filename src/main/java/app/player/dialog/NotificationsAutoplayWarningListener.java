/*
 * Click handler that only shows a message asking the user to turn off notifications before
 * enabling autoplay; no state is changed.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class NotificationsAutoplayWarningListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public NotificationsAutoplayWarningListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PlayerFragment.showMessageDialog(fragment, "Please disable notifications for this channel before enabling autoplay.");
    }
}
