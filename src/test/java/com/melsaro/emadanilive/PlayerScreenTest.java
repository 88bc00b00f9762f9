package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import radiohub.RadioServer;

/** The player screen, reached as the channel list reaches it; the details and buttons it shows. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    RadioServer server;
    ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> main;
    ServiceController<PlayerService> service;

    @Before
    public void setUp() {
        server = RadioServer.start();
        Play.setUp();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        main.pause().stop().destroy();
        Play.setUp();
        server.setLive("alnoor", true);
    }

    void open(String... values) {
        if (main != null) {
            main.pause().stop().destroy();
        }
        main = Play.openPlayer(values);
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return main.get().findViewById(id).getVisibility();
    }

    void click(int id) {
        main.get().findViewById(id).performClick();
    }

    /** What a button opens: its activity's class, or the custom tab's address. */
    String opens(int id) {
        click(id);
        Intent intent = shadowApp.getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    /** The PlayerService intent MainActivity starts once the screen asks for playback. */
    Intent nextService() {
        Play.until(() -> shadowApp.peekNextStartedService() != null);
        return shadowApp.getNextStartedService();
    }

    ServiceController<PlayerService> play(Intent intent) {
        return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void showsChannelAndPlaysOnceItsMountIsListed() {
        open(ALNOOR);
        assertEquals("Masjid An-Noor", text(R.id.stream_name_textview));
        assertEquals("Masjid An-Noor, 12 Mill Lane\nOrganisation Ethos: Hanafi", text(R.id.stream_location_textview));
        assertEquals("Support the running costs of Masjid An-Noor", text(R.id.donate_message));
        assertEquals(View.GONE, shown(R.id.WebsiteButton));
        assertEquals(RecordingsBrowser.class.getName(), opens(R.id.RecordingsButton));
        assertEquals("https://an-noor.example.org/donate", opens(R.id.DonateButton));
        assertEquals("https://an-noor.example.org/salaah-times", opens(R.id.SalaahTimesButton));

        // The status list names the mount: MainActivity starts the service, which plays.
        Intent intent = nextService();
        assertEquals(BASE + "alnoor", intent.getStringExtra("STREAMURL"));
        service = play(intent);
        Play.until(() -> !service.get().metadata.isEmpty() && shown(R.id.player_control_view) == View.VISIBLE);
        assertEquals("Now Playing: " + service.get().metadata, text(R.id.stream_metadata_textview));

        // Skip stops the service and, once it has gone, plays again.
        click(R.id.skip_playback);
        assertEquals(PlayerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertEquals(BASE + "alnoor", nextService().getStringExtra("STREAMURL"));

        click(R.id.stop_playback);
        assertEquals("Playback stopped. Press play to listen.", text(R.id.stream_status_textview));
        click(R.id.reloadbutton);
        assertEquals(BASE + "alnoor", nextService().getStringExtra("STREAMURL"));
    }

    /** Each status check's threads end with it; on resume, a stream whose address has capitals plays on. */
    @Test
    public void resumeChecksStatusAgainAndKeepsThePlayingStream() {
        open(with(ALNOOR, "streamurl", BASE + "AlNoor"));
        Intent intent = nextService();
        long threads = Await.volleyThreads();
        main.pause().resume();
        nextService();
        Await.until(() -> Await.volleyThreads() <= threads);
        service = play(intent);
        main.pause().resume();
        assertNull(shadowApp.getNextStoppedService());
        assertEquals(View.VISIBLE, shown(R.id.player_control_view));
    }

    @Test
    public void offlineMountRetriesAfter20sAndPlaybackErrorsShow() {
        server.setLive("alnoor", false);
        open(ALNOOR);
        Play.until(() -> text(R.id.stream_status_textview).equals("This channel is currently offline."));
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                .putBoolean("AutoplayActivated", true).apply();
        server.setLive("alnoor", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(shadowApp.peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = nextService();

        // The mount goes before the service connects: 404.
        server.setLive("alnoor", false);
        service = play(intent);
        Play.until(() -> text(R.id.stream_status_textview).equals("The stream was not found on the server."));

        // A stream that cannot be reached; one that ends (a recording stands in for it).
        open(with(MADANI, "streamurl", "http://127.0.0.1:9/madaniradio"));
        play(nextService());
        Play.until(() -> text(R.id.stream_status_textview).equals("The stream could not be played."));
        open(with(MADANI, "streamurl", BASE + "recordings/alnoor/2024-03-01_2015_Lecture.wav"));
        play(nextService());
        Play.until(() -> text(R.id.stream_status_textview).equals("The broadcast has ended."));
        shadowApp.clearStartedServices();

        open(with(MADANI, "streamurl", ""));
        assertEquals("No stream address is set for this channel.", text(R.id.stream_status_textview));
        assertEquals(View.INVISIBLE, shown(R.id.reloadbutton));
        assertNull(shadowApp.peekNextStartedService());
    }

    @Test
    public void detailsAndButtonsFollowStoredValues() {
        // No recordings, no salaah times, subscriptions disabled: the website button instead.
        open(MADANI);
        assertEquals("Madani Radio studio", text(R.id.stream_location_textview));
        assertEquals(View.GONE, shown(R.id.RecordingsButton));
        assertEquals(View.GONE, shown(R.id.SalaahTimesButton));
        assertEquals(View.GONE, shown(R.id.autoplay_button));
        assertEquals(View.GONE, shown(R.id.notifications_button));
        assertEquals("https://madaniradio.example.net/give", opens(R.id.DonateButton));
        assertEquals("https://madaniradio.example.net/", opens(R.id.WebsiteButton));

        // A recordings address of its own opens in a tab; an ethos alone; the name before its comma.
        open(with(MADANI, "recordingsurl", "https://madaniradio.example.net/archive", "location", "", "ethos", "Hanafi",
                "streamname", "Madani Radio, Blackburn", "donate_message", "", "donateurl", ""));
        assertEquals("Madani Radio", text(R.id.stream_name_textview));
        assertEquals("Organisation Ethos: Hanafi", text(R.id.stream_location_textview));
        assertEquals(View.GONE, shown(R.id.donate_message));
        assertEquals(View.GONE, shown(R.id.DonateButton));
        assertEquals("https://madaniradio.example.net/archive", opens(R.id.RecordingsButton));
        assertEquals(View.VISIBLE, shown(R.id.WebsiteButton));

        // A website on the backend's own host shows only while the recordings button is hidden,
        // as it is for a mount of "null"; no location and no ethos hide the details line.
        open(with(ALNOOR, "donateurl", "", "website", "https://radiohub.co.example/alnoor", "location", "", "ethos", ""));
        assertEquals(View.GONE, shown(R.id.stream_location_textview));
        assertEquals(View.GONE, shown(R.id.WebsiteButton));
        open(with(ALNOOR, "donateurl", "", "website", "https://radiohub.co.example/alnoor", "mountname", "null"));
        assertEquals(View.GONE, shown(R.id.RecordingsButton));
        assertEquals("https://radiohub.co.example/alnoor", opens(R.id.WebsiteButton));
    }
}
