package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.Toast;

import c.c.a.b.h1;
import c.c.a.b.k1;
import c.c.a.b.o0;
import c.c.a.b.v1;
import c.c.a.b.y0;

import com.melsaro.emadanilive.PlayerService;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ScanAutoplayChannels;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Mirrors the player state into a PlaybackEvent and the PlaybackStatus preference. Idle, ended and
 * handled source errors also release the player and stop the service.
 */
public class PlaybackStateListener implements k1.a_2 {
    public final PlayerService playerService;

    public PlaybackStateListener(PlayerService playerService) {
        this.playerService = playerService;
    }

    /**
     * The branch is chosen from player.e(), not from the argument, so playWhenReady matters only
     * in the ready state.
     */
    @Override
    public void U(boolean playWhenReady) {
        // Player states: 1 idle, 2 buffering, 3 ready, 4 ended.
        if (playerService.player.e() == 3) {
            if (playWhenReady) {
                // Each branch hands h.a.a.c_2.b().f a PlaybackEvent with the same string it stores
                // under PlaybackStatus, keeping the two in step.
                h.a.a.c_2.b().f(new PlaybackEvent("PlaybackPlaying"));
                SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackPlaying");
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                playbackPreferencesEditor.apply();

                AudioManager audioManager = (AudioManager) playerService.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume;
                int maxVolume;
                Objects.requireNonNull(audioManager);
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Integer division truncates. For example, 1 of 15 gives 6, which is below 10, so
                // the volume hint appears; 2 of 15 gives 13, so no hint.
                int percentageVolume = (currentVolume * 100) / maxVolume;
                if (percentageVolume < 10) {
                    d.a.a.b_2.c(playerService, playerService.getString(R.string.player_increase_volume), Toast.LENGTH_LONG, true).show();
                }
            } else {
                h.a.a.c_2.b().f(new PlaybackEvent("PlaybackPaused"));
                SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackPaused");
                playbackPreferencesEditor.apply();
            }
        } else if (playerService.player.e() == 2) {
            h.a.a.c_2.b().f(new PlaybackEvent("PlaybackBuffering"));
            SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
            playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackBuffering");
            playbackPreferencesEditor.apply();
        } else if (playerService.player.e() == 1) {
            // The player is released first, then the status is stored, and the service stops last.
            playerService.releasePlayer();
            h.a.a.c_2.b().f(new PlaybackEvent("PlaybackIdle"));
            SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
            playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackIdle");
            playbackPreferencesEditor.apply();
            playerService.stopSelf();
        } else if (playerService.player.e() == 4) {
            playerService.releasePlayer();
            h.a.a.c_2.b().f(new PlaybackEvent("PlaybackEnded"));
            SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
            playbackPreferencesEditor.putString("PlaybackStatus", "PlaybackEnded");
            playbackPreferencesEditor.apply();
            // When AutoplayActivated is set, ScanAutoplayChannels is started through
            // c.c.a.b.m2.d0.H before the service stops itself.
            if (playerService.prefs.getBoolean("AutoplayActivated", false)) {
                c.c.a.b.m2.d0.H(
                        playerService,
                        new Intent(playerService, ScanAutoplayChannels.class)
                );
            }
            playerService.stopSelf();
        }
    }

    /**
     * Only type 0 with a cause of type c.c.a.b.l2.x is acted on. Any other error leaves the player
     * and the service running.
     */
    @Override
    public void n(o0 error) {
        int type = error.m;

        // Only source errors carry an IOException cause.
        if (type == 0) {
            c.c.a.b.k2.l.e(type == 0);
            Throwable cause = error.u;
            Objects.requireNonNull(cause);
            // The cast requires the cause to be an IOException; any other type throws
            // ClassCastException.
            final IOException sourceException = (IOException) cause;
            if (sourceException instanceof c.c.a.b.l2.x) {
                if (sourceException instanceof c.c.a.b.l2.z) {
                    final c.c.a.b.l2.z httpError = (c.c.a.b.l2.z) sourceException;
                    playerService.releasePlayer();
                    int responseCode = httpError.m;
                    // 401 is stored under the same PlayBackError404 status as 404, and neither
                    // code shows a toast.
                    if ((responseCode == 404) || (responseCode == 401)) {
                        h.a.a.c_2.b().f(new PlaybackEvent("PlayBackError404"));
                        SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                        playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError404");
                        playbackPreferencesEditor.apply();
                    } else if (responseCode != 0) {
                        d.a.a.b_2.b(playerService, playerService.getString(R.string.play_back_error_with_code) + " " + responseCode, Toast.LENGTH_LONG, true).show();
                        h.a.a.c_2.b().f(new PlaybackEvent("PlayBackError"));
                        SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                        playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError");
                        playbackPreferencesEditor.apply();
                    } else {
                        h.a.a.c_2.b().f(new PlaybackEvent("PlayBackError"));
                        SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                        playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError");
                        playbackPreferencesEditor.apply();
                    }
                } else {
                    playerService.releasePlayer();
                    h.a.a.c_2.b().f(new PlaybackEvent("PlayBackError"));

                    SharedPreferences.Editor playbackPreferencesEditor = playerService.prefs.edit();
                    playbackPreferencesEditor.putString("PlaybackStatus", "PlayBackError");
                    playbackPreferencesEditor.apply();

                    // The toast appears only when the exception has a cause, whose string form is
                    // appended to the message.
                    if (sourceException.getCause() != null) {
                        d.a.a.b_2.b(playerService, playerService.getString(R.string.play_back_error) + " " + sourceException.getCause(), Toast.LENGTH_LONG, true).show();
                    }
                }

                // Reached from both the HTTP and non-HTTP branches, so every handled source error
                // stops the service.
                playerService.stopSelf();
            }
        }
    }

    // The remaining callbacks delegate to the interface's default implementations.
    @Override
    public void C(int repeatMode) {
        k1.a_2.super.C(repeatMode);
    }

    @Override
    public void D(boolean playWhenReady, int reason) {
        k1.a_2.super.D(playWhenReady, reason);
    }

    @Override
    public void G(c.c.a.b.h2.k0 trackGroups, c.c.a.b.j2.l trackSelections) {
        k1.a_2.super.G(trackGroups, trackSelections);
    }

    @Override
    public void K(boolean shuffleModeEnabled) {
        k1.a_2.super.K(shuffleModeEnabled);
    }

    @Override
    public void L(h1 playbackParameters) {
        k1.a_2.super.L(playbackParameters);
    }

    @Override
    public void N(k1 player, k1.b_2 events) {
        k1.a_2.super.N(player, events);
    }

    @Override
    public void R(boolean isLoading) {
        com.melsaro.emadanilive.R(isLoading);
    }

    @Override
    public void c() {
        k1.a_2.super.c();
    }

    @Override
    public void d(int reason) {
        k1.a_2.super.d(reason);
    }

    @Override
    public void e(boolean playWhenReady, int playbackState) {
        k1.a_2.super.e(playWhenReady, playbackState);
    }

    @Override
    public void f(int reason) {
        k1.a_2.super.f(reason);
    }

    @Override
    public void k(List metadataList) {
        k1.a_2.super.k(metadataList);
    }

    @Override
    public void l(int repeatMode) {
        k1.a_2.super.l(repeatMode);
    }

    @Override
    public void q(boolean shuffleModeEnabled) {
        k1.a_2.super.q(shuffleModeEnabled);
    }

    @Override
    public void r(y0 mediaItem, int reason) {
        k1.a_2.super.r(mediaItem, reason);
    }

    @Override
    public void z(v1 timeline, int reason) {
        k1.a_2.super.z(timeline, reason);
    }
}
