/*
 * Queue navigator for recordings playback that describes every window with the same extras Bundle,
 * built through BundleDescriptionAdapter.newDescription. The RecordingsPlayback argument is not
 * stored.
 */
package app.listeners;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;

import com.melsaro.emadanilive.RecordingsPlayback;

public class RecordingsExtrasDescriptionAdapter extends TimelineQueueNavigator {
    public final Bundle extras;

    public RecordingsExtrasDescriptionAdapter(RecordingsPlayback recordingsPlayback, MediaSessionCompat mediaSession, Bundle extras) {
        super(mediaSession);
        this.extras = extras;
    }

    @Override
    public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
        // The player and windowIndex are ignored, and every field except extras stays unset.
        return BundleDescriptionAdapter.newDescription(
                null,
                null,
                null,
                null,
                null,
                null,
                extras,
                null);
    }
}
