package app.listeners;

import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import c.c.a.b.k1;

import com.melsaro.emadanilive.RecordingsPlayback;

/**
 * Gives every recording the same description, in which the only field set is the extras bundle
 * passed to the constructor.
 */
public class RecordingsExtrasDescriptionAdapter extends c.c.a.b.d2.a.b_2 {
    public final Bundle extras;

    public RecordingsExtrasDescriptionAdapter(RecordingsPlayback recordingsPlayback, MediaSessionCompat mediaSession, Bundle extras) {
        super(mediaSession);
        this.extras = extras;
    }

    @Override
    public MediaDescriptionCompat b(k1 player, int windowIndex) {
        // Every field except extras is null. The player and windowIndex are not read.
        return new MediaDescriptionCompat(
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
