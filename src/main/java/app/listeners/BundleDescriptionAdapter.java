/*
 * Supplies the media session's queue navigator with item descriptions that carry only a fixed
 * extras Bundle. Every window index gets the same description, built by the static newDescription,
 * which RecordingsExtrasDescriptionAdapter also calls.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;

import com.melsaro.emadanilive.PlayerService;

public class BundleDescriptionAdapter extends TimelineQueueNavigator {
    public final Bundle extras;

    /**
     * The PlayerService argument is not kept. Only the session is passed to the superclass, and
     * the extras are stored.
     */
    public BundleDescriptionAdapter(PlayerService playerService, MediaSessionCompat mediaSession, Bundle extras) {
        super(mediaSession);
        this.extras = extras;
    }

    @Override
    public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
        // The player and windowIndex are ignored, so every queue item reports the same extras and
        // has no id, title, icon or URI.
        return newDescription(
                null,
                null,
                null,
                null,
                null,
                null,
                extras,
                null);
    }

    /**
     * A description with these fields, given in the order of MediaDescriptionCompat's own
     * constructor, which is not public.
     */
    public static MediaDescriptionCompat newDescription(String mediaId, CharSequence title, CharSequence subtitle,
            CharSequence description, Bitmap iconBitmap, Uri iconUri, Bundle extras, Uri mediaUri) {
        // Each null argument leaves that field unset in the built description.
        return new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).setSubtitle(subtitle)
                .setDescription(description).setIconBitmap(iconBitmap).setIconUri(iconUri).setExtras(extras)
                .setMediaUri(mediaUri).build();
    }
}
