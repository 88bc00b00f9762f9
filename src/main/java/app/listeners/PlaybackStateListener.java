/*
 * Turns ExoPlayer playback changes and errors into an app-wide playback status. For each status it
 * posts a PlaybackEvent on the default EventBus and writes the same string under PlaybackStatus in
 * the service's prefs, so live subscribers and later readers see one value. Idle, ended and HTTP
 * source errors also release the player and stop PlayerService. When playback ends with
 * AutoplayActivated set, ScanAutoplayChannels is started first. The other callbacks only forward
 * to the interface defaults.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.Toast;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import com.melsaro.emadanilive.PlayerService;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ScanAutoplayChannels;

import java.io.IOException;
import java.util.Objects;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no state of its own. All status lives in the service's prefs and in the events this class
 * posts.
 */
public class PlaybackStateListener implements Player.Listener {
    /**
     * The owning service, which provides the player, prefs, releasePlayer and stopSelf used below.
     */
    public final PlayerService playerService;

    public PlaybackStateListener(PlayerService playerService) {
        this.playerService = playerService;
    }

    /**
     * The branch is chosen from the player's state, not from the argument, so isPlaying matters only in
     * the ready state.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // getPlaybackState is read again at each test, so the state at call time picks the branch.
        // There is no branch beyond the four states.
        if (playerService.player.getPlaybackState() == Player.STATE_READY) {
            if (isPlaying) {
                // Each branch hands EventBus.getDefault().post a PlaybackEvent with the same string it stores
                // under PlaybackStatus, keeping the two in step.
                EventBus.getDefault().post(new PlaybackEvent("PlaybackPlaying"));
                // apply updates the in-memory prefs at once and writes to disk in the background.
                SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackPlaying");
                playbackPreferencesEditor.apply();

                AudioManager audioManager = (AudioManager) playerService.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume;
                int maxVolume;
                // Throws NullPointerException if the audio service is unavailable, before any
                // volume is read.
                Objects.requireNonNull(audioManager);
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // This is an integer percentage. For example, volume 1 of max 15 gives 100/15 = 6,
                // under 10, so the toast shows; 2 of 15 gives 13, and no toast appears.
                int percentageVolume = (currentVolume * 100) / maxVolume;
                if (percentageVolume < 10) {
                    Toasty.info(playerService, playerService.getString(R.string.player_increase_volume), Toast.LENGTH_LONG, true).show();
                }
            } else {
                // Ready but not playing is recorded as paused.
                EventBus.getDefault().post(new PlaybackEvent("PlaybackPaused"));
                SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackPaused");
                playbackPreferencesEditor.apply();
            }
        } else if (playerService.player.getPlaybackState() == Player.STATE_BUFFERING) {
            // Buffering is reported without releasing or stopping anything.
            EventBus.getDefault().post(new PlaybackEvent("PlaybackBuffering"));
            SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
            playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackBuffering");
            playbackPreferencesEditor.apply();
        } else if (playerService.player.getPlaybackState() == Player.STATE_IDLE) {
            // The player is released before the event is posted. stopSelf comes last, after the
            // status has been saved.
            playerService.releasePlayer();
            EventBus.getDefault().post(new PlaybackEvent("PlaybackIdle"));
            SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
            playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackIdle");
            playbackPreferencesEditor.apply();
            playerService.stopSelf();
        } else if (playerService.player.getPlaybackState() == Player.STATE_ENDED) {
            // Release, post and save all happen before the optional autoplay start and the final
            // stopSelf.
            playerService.releasePlayer();
            EventBus.getDefault().post(new PlaybackEvent("PlaybackEnded"));
            SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
            playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackEnded");
            playbackPreferencesEditor.apply();
            // When AutoplayActivated is set, ScanAutoplayChannels is started through
            // Util.startForegroundService before the service stops itself.
            if (playerService.prefs.getBoolean("AutoplayActivated", false)) {
                Util.startForegroundService(
                        playerService,
                        new Intent(playerService, ScanAutoplayChannels.class)
                );
            }
            // Runs whether or not autoplay was started.
            playerService.stopSelf();
        }
    }

    /**
     * Only a source error (TYPE_SOURCE) with a cause of type HttpDataSourceException is acted on.
     * Any other error leaves the player and the service running.
     */
    @Override
    public void onPlayerError(PlaybackException playbackException) {
        // The cast gives access to the error type and getSourceException.
        ExoPlaybackException error = (ExoPlaybackException) playbackException;
        int type = error.type;

        // Only source errors carry an IOException cause.
        if (type == ExoPlaybackException.TYPE_SOURCE) {
            final IOException sourceException = error.getSourceException();
            // Source errors that are not HTTP data source errors fall through with no action.
            if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                    final HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) sourceException;
                    // The player is released for every response-code error before the code is
                    // inspected.
                    playerService.releasePlayer();
                    int responseCode = httpError.responseCode;
                    // Both 401 and 404 map to the PlayBackError404 status, with no toast.
                    if ((responseCode == 404) || (responseCode == 401)) {
                        EventBus.getDefault().post(new PlaybackEvent("PlayBackError404"));
                        SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                        playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError404");
                        playbackPreferencesEditor.apply();
                    } else if (responseCode != 0) {
                        // Any other non-zero code, for example 503, is shown in a toast as the
                        // error text followed by the code, and then reported as PlayBackError.
                        Toasty.error(playerService, playerService.getString(R.string.play_back_error_with_code) + " " + responseCode, Toast.LENGTH_LONG, true).show();
                        EventBus.getDefault().post(new PlaybackEvent("PlayBackError"));
                        SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                        playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError");
                        playbackPreferencesEditor.apply();
                    } else {
                        // A zero code reports PlayBackError with no toast.
                        EventBus.getDefault().post(new PlaybackEvent("PlayBackError"));
                        SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                        playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError");
                        playbackPreferencesEditor.apply();
                    }
                } else {
                    // Other HTTP data source failures, such as a failed connection, also release
                    // the player and report PlayBackError.
                    playerService.releasePlayer();
                    EventBus.getDefault().post(new PlaybackEvent("PlayBackError"));

                    SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                    playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError");
                    playbackPreferencesEditor.apply();

                    // The toast appears only when the exception has a cause, and that cause's
                    // toString is appended to the message.
                    if (sourceException.getCause() != null) {
                        Toasty.error(playerService, playerService.getString(R.string.play_back_error) + " " + sourceException.getCause(), Toast.LENGTH_LONG, true).show();
                    }
                }

                // Reached by every HTTP data source error, after whichever branch ran, so the
                // service stops in each of those cases.
                playerService.stopSelf();
            }
        }
    }

    // The remaining callbacks delegate to the interface's default implementations.
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(reason);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // This override does nothing with the state. Statuses come only from onIsPlayingChanged,
        // which the player calls when isPlaying changes.
        Player.Listener.super.onPlaybackStateChanged(playbackState);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }
}
