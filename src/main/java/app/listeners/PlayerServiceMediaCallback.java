package app.listeners;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import com.melsaro.emadanilive.MainActivity;
import com.melsaro.emadanilive.PlayerService;

/**
 * Content of the playback notification: the stream name as title, the current metadata as text,
 * and a tap that opens MainActivity on the player screen. There is no large icon.
 */
public class PlayerServiceMediaCallback implements PlayerNotificationManager.MediaDescriptionAdapter {
    public final PlayerService playerService;

    public PlayerServiceMediaCallback(PlayerService playerService) {
        this.playerService = playerService;
    }

    @Override
    public CharSequence getCurrentContentTitle(Player player) {
        return playerService.streamName;
    }

    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        // MainActivity routes FRAGMENT = Player to the player screen.
        Intent intent = new Intent(playerService, MainActivity.class);
        intent.putExtra("FRAGMENT", "Player");
        return PendingIntent.getActivity(playerService, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public CharSequence getCurrentContentText(Player player) {
        return playerService.metadata;
    }

    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        return null;
    }
}
