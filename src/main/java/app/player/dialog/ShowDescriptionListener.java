/*
 * Click handler that opens fragment.recordingsUrl in a custom tab through the fragment's
 * openCustomTab.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ShowDescriptionListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public ShowDescriptionListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openCustomTab(fragment.recordingsUrl);
    }
}
