/*
 * Checks the player's toolbar menu under Robolectric. Each test puts flags in the "Settings"
 * preferences, stores a channel's values with Play.openPlayer and opens MainActivity on the
 * player. It then reads item visibility and selects items by the same call a toolbar click makes.
 * Because a click rebuilds the menu, every check looks the item up again after idling the main
 * looper. Activities an item opens are read back as the next started Intent. A RadioServer stub
 * runs for each test, and any leftover static player is released before and after.
 */
package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import radiohub.RadioServer;

/** The player's toolbar menu; which items it offers for the stored channel. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {
    /**
     * The same "Settings" file Play.openPlayer writes: tests put flags in it before opening and
     * read back what menu actions stored.
     */
    SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    /**
     * Set by open; tearDown destroys it without a null check, so every test must call open at
     * least once.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        RadioServer.start();
        Play.setUp();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        Play.setUp();
    }

    /**
     * Destroys any earlier activity first, so only one MainActivity is live and the new menu is
     * built from the preferences as they now stand.
     */
    void open(String... values) {
        if (main != null) {
            main.pause().stop().destroy();
        }
        main = Play.openPlayer(values);
    }

    /** The item of the menu as it stands now (a click rebuilds the menu). */
    MenuItem item(int id) {
        // Idling runs pending main-thread work, such as a menu rebuild after a click, so findItem
        // returns the current item rather than a stale one.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.get().findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    boolean shown(int id) {
        return item(id).isVisible();
    }

    /** Selects an item as the toolbar does; returns the Intent of the activity it opens, if any. */
    Intent select(int id) {
        // The options-panel feature id is the one a toolbar selection reaches the activity with.
        // Idling afterwards lets toasts, menu rebuilds and activity starts finish;
        // getNextStartedActivity gives null when the item opened nothing.
        main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    @Test
    public void favouritesVolumeShareWebPageAndScreens() {
        // Another channel is already starred, so removing An-Noor later must leave
        // favourites_enabled on.
        settings.edit().putBoolean("favourite_eastbury", true).apply();
        open(ALNOOR);
        assertTrue(shown(R.id.favourite_add));
        assertFalse(shown(R.id.favourite_remove));
        select(R.id.favourite_add);
        assertTrue(settings.getBoolean("favourite_alnoor", false));
        assertTrue(settings.getBoolean("favourites_enabled", false));
        assertFalse(shown(R.id.favourite_add));
        // Removing keeps favourites on while another channel is starred, and turns them off after the last.
        select(R.id.favourite_remove);
        assertFalse(settings.getBoolean("favourite_alnoor", true));
        assertTrue(settings.getBoolean("favourites_enabled", false));
        // With the other star cleared, An-Noor becomes the last favourite, so its next removal
        // turns favourites off.
        settings.edit().putBoolean("favourite_eastbury", false).apply();
        select(R.id.favourite_add);
        select(R.id.favourite_remove);
        assertFalse(settings.getBoolean("favourites_enabled", true));
        assertTrue(shown(R.id.favourite_add));

        AudioManager audio = main.get().getSystemService(AudioManager.class);
        // Starting from 5, one volume_up gives 6 and two volume_down give 4: each item moves
        // STREAM_MUSIC by exactly one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        select(R.id.volume_up);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        select(R.id.volume_down);
        select(R.id.volume_down);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The chooser wraps a send intent whose text is the channel's page built from its mount
        // name, not the stored website, which web_page opens instead.
        Intent chooser = select(R.id.share_channel);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://www.radiohub.co.example/alnoor",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://an-noor.example.org/", select(R.id.web_page).getDataString());
        assertEquals(SettingsMain.class.getName(), select(R.id.settings).getComponent().getClassName());
        assertEquals(AppInfo.class.getName(), select(R.id.app_info).getComponent().getClassName());
    }

    @Test
    public void mainMasjidAndLicenceWarning() {
        // Subscribed to this mount's autoplay with the licence activated: the Main Masjid items
        // show and the warning stays hidden.
        settings.edit().putString("emadanilive_autoplay_alnoor", "Subscribed").putBoolean("AutoplayActivated", true).apply();
        open(ALNOOR);
        assertFalse(shown(R.id.warning_icon));
        assertFalse(shown(R.id.remove_priority));
        select(R.id.add_priority);
        assertEquals("alnoor", settings.getString("main_masjid_mount", null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Added Masjid An-Noor as My Main Masjid."));
        assertFalse(shown(R.id.add_priority));
        select(R.id.remove_priority);
        assertNull(settings.getString("main_masjid_mount", null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Removed Masjid An-Noor as My Main Masjid."));
        assertTrue(shown(R.id.add_priority));

        // Subscribed without an activated licence: the warning icon and the licence dialog.
        settings.edit().putBoolean("AutoplayActivated", false).apply();
        // Reopening rebuilds the menu from the changed flag; an unactivated subscription hides
        // add_priority and shows the warning in its place.
        open(ALNOOR);
        assertFalse(shown(R.id.add_priority));
        select(R.id.warning_icon);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are logged out, so autoplay is disabled. Press OK to log in and activate it.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK in the licence dialog starts LicenceCheck.
        assertEquals(LicenceCheck.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItemsFollowStoredValues() {
        // No mount and no website: nothing to star, share or open.
        open(with(MADANI, "mountname", "", "website", ""));
        assertFalse(shown(R.id.favourite_add) || shown(R.id.favourite_remove));
        assertFalse(shown(R.id.share_channel) || shown(R.id.web_page));
        // Subscriptions disabled for the channel: no Main Masjid items even when subscribed and activated.
        settings.edit().putString("emadanilive_autoplay_madaniradio", "Subscribed").putBoolean("AutoplayActivated", true).apply();
        open(MADANI);
        assertTrue(shown(R.id.share_channel) && shown(R.id.web_page));
        assertFalse(shown(R.id.add_priority) || shown(R.id.remove_priority));
        // Not subscribed: neither, and no warning.
        open(ALNOOR);
        assertFalse(shown(R.id.add_priority) || shown(R.id.remove_priority) || shown(R.id.warning_icon));
    }
}
