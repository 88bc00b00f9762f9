/*
 * Drives MainActivity under Robolectric to check the Favourites screen: which starred channels it
 * lists, how its search filters them, what tapping a row stores for the player, and what happens
 * with no favourites or a failed fetch. Each test writes "favourite_<mount>" and
 * "favourites_enabled" flags into the shared "Settings" preferences before start() builds a fresh
 * activity, so flags must be written first. open() wraps start() and digs the FavouritesFragment
 * out of the nav host, so a test can feed FavouritesLoadListener its own JSON. RadioServer is
 * started before and after every test, and one test stops it to make the fetch fail.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import app.favourites.listeners.FavouritesLoadListener;

import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import radiohub.RadioServer;

/** The Favourites screen, and the rules of its feed parsing and search. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * Reassigned by start(); each test calls start() at least once, directly or through open(), so
     * tearDown can destroy it without a null check.
     */
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;
    private MainActivity main;
    /**
     * The R.id.user_list view of the latest activity; start() replaces it, so a reference taken
     * before a second start() points at a destroyed activity.
     */
    private ListView list;

    @Before
    public void setUp() {
        RadioServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Started again after the activity is gone, since failedFetchShowsTheErrorDialog leaves
        // the server stopped.
        controller.pause().stop().destroy();
        RadioServer.start();
    }

    private void start() {
        // Destroys the previous activity first, so a test such as
        // noneStarredShowsTheNoticeOrReturnsToChannels can launch twice without two live
        // activities.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.user_list);
    }

    /** Opens Favourites straight away, as favourites_enabled does, and waits for the list. */
    private FavouritesFragment open() {
        // Written before start() because the launch itself decides whether Favourites is the first
        // screen.
        prefs.edit().putBoolean("favourites_enabled", true).apply();
        start();
        // The list is filled after an asynchronous fetch, so the adapter is still null right after
        // setup.
        Await.until(() -> list.getAdapter() != null);
        // The nav host's child fragment manager holds the current screen as its first fragment;
        // the cast fails if any other screen is showing.
        return (FavouritesFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    private List<String> column(String key) {
        return MainActivityTest.column(list, key);
    }

    @Test
    public void starredChannelsAreListedSearchedAndOpened() {
        // Three flags are true and one is explicitly false, yet only two rows are expected, so a
        // true flag alone does not put a channel in the list.
        prefs.edit().putBoolean("favourite_alnoor", true).putBoolean("favourite_darululoom", true)
                .putBoolean("favourite_testmount", true).putBoolean("favourite_eastbury", false).apply();
        open();
        assertEquals("Favourites", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Masjid An-Noor", "Darul Uloom Durban"), column("streamname"));
        // "DURBAN" in capitals still matches "Durban", so the filter ignores case; passing false
        // filters as the user types without submitting.
        MainActivityTest.search(main).setQuery("DURBAN", false);
        assertEquals(Arrays.asList("Darul Uloom Durban"), column("streamname"));

        // Waits for the single filtered row to be laid out, since clicking needs a child view.
        Await.until(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tapped row's stream URL, name, salaah times URL and ethos are copied into the
        // *_to_play keys before the app moves to the player.
        assertEquals("http://radiohub.example:8765/darululoom", prefs.getString("streamurl_to_play", null));
        assertEquals("Darul Uloom Durban", prefs.getString("streamname_to_play", null));
        assertEquals("https://darululoom.example.co.za/salaah", prefs.getString("salaah_times_url_to_play", null));
        assertEquals("Deobandi", prefs.getString("ethos_to_play", null));
        Await.until(() -> MainActivityTest.destination(main) == R.id.navigation_player);
    }

    @Test
    public void noneStarredShowsTheNoticeOrReturnsToChannels() {
        // No favourite flags and favourites_enabled unset, so the app opens on Channels and
        // Favourites is reached by tapping it.
        start();
        main.findViewById(R.id.navigation_favourites).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("No favourites set."));
        // Not cancelable: the notice only closes through its positive button, which sends the user
        // back to Channels.
        assertFalse(shadowOf(notice).isCancelable());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> MainActivityTest.destination(main) == R.id.navigation_channels);

        // Opened automatically: straight back to Channels, no notice.
        prefs.edit().putBoolean("favourites_enabled", true).apply();
        start();
        Await.until(() -> MainActivityTest.destination(main) == R.id.navigation_channels);
        // The same dialog is still the latest, proving the automatic opening showed no new notice;
        // auto_open_favourites reads false even with a default of true, so the key was written as
        // false.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getBoolean("auto_open_favourites", true));
    }

    @Test
    public void failedFetchShowsTheErrorDialog() {
        // One starred mount with favourites_enabled makes the launch open Favourites directly.
        prefs.edit().putBoolean("favourites_enabled", true).putBoolean("favourite_alnoor", true).apply();
        // Stopping the server right after starting it makes the favourites fetch fail.
        RadioServer.start().stop();
        start();
        // A failed fetch keeps the user on Favourites, unlike the no-favourites case that falls
        // back to Channels.
        assertEquals(R.id.navigation_favourites, MainActivityTest.destination(main));
        MainActivityTest.checkErrorDialog(main);
    }

    @Test
    public void onlyStarredVisibleEntriesAreListedOnceWithDefaults() throws Exception {
        prefs.edit().putBoolean("favourite_alnoor", true).putBoolean("favourite_f1", true).putBoolean("favourite_f2", true)
                .putBoolean("favourite_f3", true).putBoolean("favourite_f4", true).putBoolean("favourite_", true).apply();
        FavouritesFragment fragment = open();
        String base = main.getString(R.string.eMadaniStreamURL);
        // Clears the rows built from the server's feed, so only the hand-made JSON below is
        // counted.
        fragment.favourites.clear();
        // Of seven entries only two survive: f1 is starred and visible; f2 likewise; f3 lacks
        // android_visible; f4 is marked debug_only "Yes"; the second f1 is a repeat; f5 is not
        // starred; the last has no mname. The entries use single quotes, which the org.json parser
        // accepts.
        new FavouritesLoadListener(fragment).onResponse(new JSONObject("{'mounts': ["
                + "{'mname': 'f1', 'sname': ' Alpha ', 'android_visible': '1'},"
                + "{'mname': 'f2', 'sname': 'Beta', 'genre': 'null', 'streamurl': '', 'disable_subscription': 'YES',"
                + " 'sstatus': 'Red', 'android_visible': '1'},"
                + "{'mname': 'f3', 'sname': 'Unflagged'},"
                + "{'mname': 'f4', 'sname': 'Debug', 'android_visible': '1', 'debug_only': 'Yes'},"
                + "{'mname': 'f1', 'sname': ' Alpha ', 'android_visible': '1', 'extra': 'x'},"
                + "{'mname': 'f5', 'sname': 'Unstarred', 'android_visible': '1'},"
                + "{'sname': 'Nameless', 'android_visible': '1'}]}"));
        // Names are trimmed (" Alpha " becomes "Alpha"); a missing or empty streamurl becomes the
        // eMadaniStreamURL string plus the mount name.
        assertEquals(Arrays.asList("Alpha", "Beta"), column("streamname"));
        assertEquals(Arrays.asList(base + "f1", base + "f2"), column("streamurl"));
        // A missing genre and the literal string "null" both give "Other"; a missing
        // disable_subscription gives "No"; a missing sstatus shows "Click For More Info" while
        // "Red" shows "Offline".
        assertEquals(Arrays.asList("Other", "Other"), column("genre"));
        assertEquals(Arrays.asList("No", "Yes"), column("disable_subscription"));
        assertEquals(Arrays.asList("Click For More Info", "Offline"), column("streamstatus"));

        // Lower-case "alp" finds "Alpha"; "Other" finds nothing although both rows have that
        // genre, so the genre column is not searched.
        MainActivityTest.search(main).setQuery("alp", false);
        assertEquals(Arrays.asList("Alpha"), column("streamname"));
        MainActivityTest.search(main).setQuery("Other", false);
        assertEquals(0, list.getAdapter().getCount());
    }
}
