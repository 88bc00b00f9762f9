/*
 * Each test writes subscriptions into the "Settings" preferences and runs the scan service against
 * the local RadioServer. It then checks which PlayerService intent, if any, the scan leaves
 * behind. setUp activates autoplay and sets the stream that just ended to "testmount", which no
 * test subscribes, so the scan's skipping of that stream only matters where a test sets it.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import radiohub.RadioServer;

/** The autoplay scan ScanAutoplayChannels, started as PlaybackStateListener starts it when a stream ends. */
@RunWith(RobolectricTestRunner.class)
public class AutoplayScanTest {
    RadioServer server;
    Application app;
    ShadowApplication shadowApp;
    SharedPreferences settings;

    @Before
    public void setUp() {
        server = RadioServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        settings.edit().putBoolean("AutoplayActivated", true).putString("mountname_to_play", "testmount").apply();
    }

    @After
    public void tearDown() {
        // mainMasjidFirstThenOthersOnlyLive takes madaniradio offline; this puts it back live for
        // the tests after it.
        server.setLive("madaniradio", true);
    }

    /** Subscribes to a mount's autoplay topic the way FirebaseActions records it. */
    void subscribe(String mount, String desc) {
        settings.edit().putString("emadanilive_autoplay_" + mount, "Subscribed")
                .putString("desc_emadanilive_autoplay_" + mount, desc).apply();
    }

    /** Runs a scan; returns the intent PlayerService was started with, or null once the scan stopped without one. */
    Intent scan() {
        ShadowService scanner = shadowOf(Robolectric.buildService(ScanAutoplayChannels.class,
                new Intent(app, ScanAutoplayChannels.class)).create().startCommand(0, 1).get());
        // The service's status request is answered on Volley's threads, so the main looper is run
        // until the service has stopped itself, whether or not it started playback.
        Await.until(scanner::isStoppedBySelf);
        return shadowApp.getNextStartedService();
    }

    @Test
    public void scanPlaysFirstLiveSubscribedMount() {
        // Of these three mounts only alnoor is live on the server, so it is the one played.
        subscribe("eastbury", "Eastbury Islamic Centre, Leicester");
        subscribe("alnoor", "Masjid An-Noor, Leicester");
        subscribe("darululoom", "Darul Uloom Durban");
        Intent svc = scan();
        assertEquals(PlayerService.class.getName(), svc.getComponent().getClassName());
        // The URL is the stream base joined with the mount, and the description is the one stored
        // at subscription.
        assertEquals("http://radiohub.example:8765/alnoor", svc.getStringExtra("STREAMURL"));
        assertEquals("Masjid An-Noor, Leicester", svc.getStringExtra("STREAMDDESC"));
        assertEquals("True", svc.getStringExtra("PLAYWHENREADY"));
        // The scan also records the chosen stream as the one to play, and opens the player screen
        // in its autoplay mode.
        assertEquals("alnoor", settings.getString("mountname_to_play", null));
        assertEquals("http://radiohub.example:8765/alnoor", settings.getString("streamurl_to_play", null));
        assertEquals("Masjid An-Noor, Leicester", settings.getString("streamname_to_play", null));
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("PlayerFromFCMAutoplay", main.getStringExtra("FRAGMENT"));
    }

    @Test
    public void scanStopsWithNothingToPlay() {
        // Subscribed mounts all offline.
        subscribe("eastbury", "Eastbury Islamic Centre");
        subscribe("darululoom", "Darul Uloom Durban");
        assertNull(scan());
        // The only live one is the stream that just ended.
        subscribe("alnoor", "Masjid An-Noor");
        // Pointing the ended stream at alnoor makes the scan skip it.
        settings.edit().putString("mountname_to_play", "alnoor").apply();
        assertNull(scan());
        // Autoplay not activated.
        settings.edit().putString("mountname_to_play", "testmount").putBoolean("AutoplayActivated", false).apply();
        assertNull(scan());
    }

    @Test
    public void mainMasjidFirstThenOthersOnlyLive() {
        subscribe("alnoor", "Masjid An-Noor");
        subscribe("madaniradio", "Madani Radio");
        // Both subscribed mounts are live; the main masjid is tried before the other
        // subscriptions, so madaniradio wins.
        settings.edit().putString("main_masjid_mount", "madaniradio").apply();
        assertEquals("http://radiohub.example:8765/madaniradio", scan().getStringExtra("STREAMURL"));
        server.setLive("madaniradio", false);
        // The first scan recorded madaniradio as the ended stream; resetting it means the second
        // scan skips madaniradio only because it is offline.
        settings.edit().putString("mountname_to_play", "testmount").apply();
        assertEquals("http://radiohub.example:8765/alnoor", scan().getStringExtra("STREAMURL"));
    }
}
