/*
 * Drives PlayerService under Robolectric against the RadioServer stub, starting it with the extras
 * MainActivity sends. The test registers itself on the default EventBus and records every playback
 * state and each metadata title in arrival order. It also reads the PlaybackStatus and
 * currentlyplaying_url values the service writes to "Settings". Waits go through Play.until, which
 * moves the main looper clock so ExoPlayer's playback thread advances. Player controls are queued
 * and applied one per playing or paused event, so each acts only after the state from the previous
 * one has been seen.
 */
package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.Play.BASE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import app.listeners.MetadataEvent;
import app.listeners.PlaybackEvent;
import app.listeners.PlaybackStateListener;
import radiohub.RadioServer;

/** PlayerService, started with the intent MainActivity builds on StartServicePlay; its error rules. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences settings = app.getSharedPreferences("Settings", 0);
    /**
     * Playback states as posted, plus "Title: " and each metadata; last() and the subList checks
     * depend on this order.
     */
    final List<String> events = new ArrayList<>();
    /** Player commands, one at each playing or paused event: under Robolectric the player soon runs ahead of a live stream and buffers. */
    final Deque<Consumer<Player>> commands = new ArrayDeque<>();

    /**
     * Records the state, then hands the next queued command the static player. With pause, play
     * and stop queued, the run is Playing, pause, Paused, play, Playing, stop, Idle, each command
     * waiting for the event before it.
     */
    @Subscribe
    public void onPlayback(PlaybackEvent event) {
        events.add(event.state);
        // String.matches needs the whole state to match, so only exactly PlaybackPlaying or
        // PlaybackPaused trigger a command.
        if (event.state.matches("PlaybackPlaying|PlaybackPaused") && !commands.isEmpty()) {
            commands.poll().accept(PlayerService.player);
        }
    }

    @Subscribe
    public void onMetadata(MetadataEvent event) {
        events.add("Title: " + event.metadata);
    }

    @Before
    public void setUp() {
        RadioServer.start();
        Play.setUp();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared across tests, so this instance is unregistered before the next
        // test registers its own.
        EventBus.getDefault().unregister(this);
        Play.setUp();
    }

    /**
     * PLAYWHENREADY travels as the string "True", not a boolean extra.
     */
    Intent intent(String url, String name) {
        return new Intent(app, PlayerService.class).putExtra("STREAMURL", url)
                .putExtra("STREAMDDESC", name).putExtra("PLAYWHENREADY", "True");
    }

    PlayerService start(String url, String name) {
        // Creates the service and delivers one start with id 1; a second start on the same
        // instance needs the controller, as the second-start test keeps it.
        return Robolectric.buildService(PlayerService.class, intent(url, name)).create().startCommand(0, 1).get();
    }

    /**
     * Defaults to the empty string, so checks made before the service writes a status compare
     * false instead of hitting null.
     */
    String status() {
        return settings.getString("PlaybackStatus", "");
    }

    String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void playsLiveStreamWithTitlesNotificationAndSession() {
        PlayerService service = start(BASE + "alnoor", "Masjid An-Noor, Leicester");
        assertEquals(BASE + "alnoor", settings.getString("currentlyplaying_url", null));
        // Playing and the first title arrive separately, so the wait needs both.
        Play.until(() -> events.contains("PlaybackPlaying") && !service.metadata.isEmpty());
        // The stub's ICY title: "<programme> - <station name>".
        assertTrue(service.metadata, service.metadata.endsWith(" - Masjid An-Noor"));
        assertEquals(service.metadata, settings.getString("currentMetadata", null));
        assertTrue(events.contains("Title: " + service.metadata));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits for a single notification whose text already equals the current title, not just
        // the first one posted.
        Play.until(() -> shadowOf(nm).size() == 1 && service.metadata.equals(String.valueOf(
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The posted notification is the very one the service runs in the foreground with, and it
        // carries the media session's token.
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        assertEquals("Masjid An-Noor, Leicester", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(service.mediaSession.getSessionToken().getToken(),
                notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        commands.addAll(Arrays.asList(Player::pause, Player::play, Player::stop));
        Play.until(() -> status().equals("PlaybackIdle"));
        assertEquals(Arrays.asList("PlaybackPlaying", "PlaybackPaused", "PlaybackPlaying", "PlaybackIdle"),
                events.subList(events.size() - 4, events.size()));
        // Stopping leaves the static player cleared and the service stopped by itself, not from
        // outside.
        assertNull(PlayerService.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Another stream picked while one plays: the running service releases the first player, then plays the second. */
    @Test
    public void secondStartReleasesThePlayingPlayer() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class,
                intent(BASE + "alnoor", "Masjid An-Noor")).create().startCommand(0, 1);
        Play.until(() -> events.contains("PlaybackPlaying"));
        SimpleExoPlayer first = PlayerService.player;
        events.clear();
        // The same instance gets a new intent with start id 2 and no new create.
        service.withIntent(intent(BASE + "madaniradio", "Madani Radio")).startCommand(0, 2);
        // Checked with no idling in between, so the first player is released within onStartCommand
        // itself.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        Play.until(() -> events.contains("PlaybackPlaying"));
        assertNotSame(first, PlayerService.player);
        assertEquals(BASE + "madaniradio", settings.getString("currentlyplaying_url", null));
        // Replacing a stream keeps the service running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void endedStreamStartsAutoplayScanOnlyWhenActivated() {
        // The stub's live WAV declares a length it never reaches, so a recording stands in for a
        // stream that ends.
        String recording = BASE + "recordings/alnoor/2024-03-01_2015_Lecture.wav";
        PlayerService first = start(recording, "Masjid An-Noor");
        Play.until(() -> status().equals("PlaybackEnded"));
        assertTrue(events.contains("PlaybackPlaying"));
        assertEquals("PlaybackEnded", last());
        assertNull(PlayerService.player);
        assertTrue(shadowOf(first).isStoppedBySelf());
        // AutoplayActivated is unset here, so the ended stream starts no further service.
        assertNull(shadowOf(app).getNextStartedService());

        settings.edit().putBoolean("AutoplayActivated", true).apply();
        PlayerService second = start(recording, "Masjid An-Noor");
        // Status already reads PlaybackEnded from the first run, so this waits on the second
        // service stopping itself instead.
        Play.until(() -> shadowOf(second).isStoppedBySelf());
        assertEquals("PlaybackEnded", status());
        assertEquals(ScanAutoplayChannels.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void errorsByKind() {
        // An offline mount: its 404 comes after ExoPlayer's retries, on the clock.
        PlayerService service = start(BASE + "eastbury", "Eastbury Islamic Centre");
        // A listener on the running service lets the test feed errors to onPlayerError directly,
        // without the player producing them.
        PlaybackStateListener listener = new PlaybackStateListener(service);
        DataSpec spec = new DataSpec(Uri.parse(BASE + "eastbury"));
        // Errors outside HTTP leave the player and the service running.
        listener.onPlayerError(ExoPlaybackException.createForSource(new IOException("bad data"), 3001));
        listener.onPlayerError(ExoPlaybackException.createForUnexpected(new IllegalStateException(), 1000));
        assertNotNull(PlayerService.player);
        assertEquals("PlaybackStarting", status());
        // Error states are spelt with "PlayBack" and ordinary ones with "Playback", so this checks
        // that no error event was posted.
        assertFalse(String.join(",", events).contains("PlayBack"));

        // The stub's 404 for the offline mount arrives only after retries, so the wait moves the
        // clock on until the service stops itself.
        Play.until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("PlayBackError404", status());
        assertEquals("PlayBackError404", last());
        assertNull(PlayerService.player);
        // A 404 ends playback with no toast.
        assertNull(ShadowToast.getLatestToast());

        // 401 counts as 404, without a toast; other codes and connection errors are told.
        listener.onPlayerError(ExoPlaybackException.createForSource(new InvalidResponseCodeException(401, "", null,
                Collections.emptyMap(), spec, new byte[0]), 2004));
        // The 401 adds a second PlayBackError404 event after the one from the real 404.
        assertEquals(Arrays.asList("PlayBackError404", "PlayBackError404"), events.subList(events.size() - 2, events.size()));
        assertNull(ShadowToast.getLatestToast());
        listener.onPlayerError(ExoPlaybackException.createForSource(new InvalidResponseCodeException(503, "", null,
                Collections.emptyMap(), spec, new byte[0]), 2004));
        // Any other response code sets the plain PlayBackError status and toasts the code.
        assertEquals("PlayBackError", status());
        assertEquals("Playback error, server response code 503", ShadowToast.getTextOfLatestToast());
        listener.onPlayerError(ExoPlaybackException.createForSource(HttpDataSourceException.createForIOException(
                new ConnectException("refused"), spec, HttpDataSourceException.TYPE_OPEN), 2001));
        // A connection failure toasts the cause's text, here the exception class and message.
        assertEquals("PlayBackError", last());
        assertEquals("Playback error: java.net.ConnectException: refused", ShadowToast.getTextOfLatestToast());
    }
}
