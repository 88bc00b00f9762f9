/*
 * Click handler that opens fragment.websiteUrl in a custom tab through openCustomTab.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ShowSocialListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ShowSocialListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openCustomTab(fragment.websiteUrl);
    }
}
