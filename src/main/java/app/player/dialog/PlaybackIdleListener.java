/*
 * Click handler that sets the fragment's playbackState to "PlaybackIdle" and shows the idle status
 * text; it starts or stops nothing itself.
 */
package app.player.dialog;

import android.view.View;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class PlaybackIdleListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public PlaybackIdleListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.playbackState = "PlaybackIdle";
        fragment.showStatusMessage(fragment.getString(R.string.playback_idle));
    }
}
