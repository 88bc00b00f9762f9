package com.melsaro.emadanilive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** For the player tests: channels as the channel list stores them, and ExoPlayer's setup under Robolectric. */
final class Play {
    static final String BASE = "http://radiohub.example:8765/";
    /** The *_to_play keys the channel list's row click stores, in this order. */
    static final List<String> KEYS = Arrays.asList("streamurl", "streamname", "mountname", "location", "website",
            "recordingsurl", "donateurl", "donate_message", "salaah_times_url", "disable_subscription", "ethos");
    /** What it stores for two channels of the stub feed. */
    static final String[] ALNOOR = {BASE + "alnoor", "Masjid An-Noor", "alnoor", "Masjid An-Noor, 12 Mill Lane",
            "https://an-noor.example.org/", "", "https://an-noor.example.org/donate",
            "Support the running costs of Masjid An-Noor", "https://an-noor.example.org/salaah-times", "No", "Hanafi"};
    static final String[] MADANI = {BASE + "madaniradio", "Madani Radio 24/7", "madaniradio", "Madani Radio studio",
            "https://madaniradio.example.net/", "none", "https://madaniradio.example.net/give", "Keep Madani Radio on air",
            "", "Yes", ""};

    private Play() {
    }

    /** Stores a channel's values as the row click does, then opens MainActivity with FRAGMENT=Player. */
    static ActivityController<MainActivity> openPlayer(String... values) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences("Settings", 0).edit();
        for (int i = 0; i < values.length; i++) {
            editor.putString(KEYS.get(i) + "_to_play", values[i]);
        }
        editor.apply();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("FRAGMENT", "Player")).setup();
    }

    /** A copy of a channel's values with some changed: key, value, key, value... */
    static String[] with(String[] values, String... changes) {
        String[] copy = values.clone();
        for (int i = 0; i < changes.length; i += 2) {
            copy[KEYS.indexOf(changes[i])] = changes[i + 1];
        }
        return copy;
    }

    /** Before (and after) a player test: no player left over. */
    static void setUp() {
        if (PlayerService.player != null) {
            PlayerService.player.release();
            PlayerService.player = null;
        }
    }

    /** Like Await.until, but the clock moves on 50 ms a round: ExoPlayer's playback thread works by it. */
    static void until(BooleanSupplier condition) {
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }
}
