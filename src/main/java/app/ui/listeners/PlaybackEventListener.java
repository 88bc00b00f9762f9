package app.ui.listeners;

import android.widget.Toast;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.RecordingsPlayback;

import es.dmoral.toasty.Toasty;

/**
 * Player listener of RecordingsPlayback. Each change of the playback state (buffering, ready,
 * ended) shows the controls again, since the control view hides itself after its timeout; an error
 * is reported in a toast.
 */
public class PlaybackEventListener implements Player.Listener {
    public final RecordingsPlayback recordingsPlayback;

    public PlaybackEventListener(RecordingsPlayback recordingsPlayback) {
        this.recordingsPlayback = recordingsPlayback;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        recordingsPlayback.playerControlView.show();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Toasty.error(recordingsPlayback, recordingsPlayback.getString(R.string.play_back_error) + " " + error.getMessage(), Toast.LENGTH_LONG, true).show();
    }
}
