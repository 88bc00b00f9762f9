/*
 * Click handler that opens fragment.donateUrl in a custom tab through openCustomTab.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ShowLocationListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ShowLocationListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openCustomTab(fragment.donateUrl);
    }
}
