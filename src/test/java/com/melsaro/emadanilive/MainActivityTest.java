/*
 * Checks MainActivity under Robolectric: bottom navigation and toolbar titles, the FRAGMENT launch
 * extra and the push extras that fill the *_to_play keys, ControlEvent commands on the default
 * EventBus that start or stop PlayerService and step the music volume, the purchase menu item, the
 * daily licence recheck and the first-run login prompt on a receiver model. open() destroys any
 * earlier activity before building one, so a test can relaunch with different preferences;
 * tearDown closes the last one and signs out. The static helpers destination, toolbarMenu, search,
 * column and checkErrorDialog are shared with FavouritesTest.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.navigation.Navigation;

import app.listeners.ControlEvent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import radiohub.RadioServer;

/** MainActivity's navigation, launch extras, ControlEvents, purchase and licence recheck. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both as a push extra and as the stored stream URL that a start command passes on to
     * PlayerService.
     */
    private static final String ALNOOR = "http://radiohub.example:8765/alnoor";
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        RadioServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        close();
        FirebaseAuth.setCurrentUserForTest(null);
    }

    /**
     * Nulling the controller makes close() harmless when called twice, as tearDown does after a
     * test's own open().
     */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private MainActivity open(Intent intent) {
        close();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static int destination(MainActivity main) {
        // The id of the nav host's current destination, compared with the R.id.navigation_* ids.
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** The toolbar's menu, once the current screen has put its items in. */
    static Menu toolbarMenu(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        // Screens add their toolbar items after launch, so the menu is read only once it holds at
        // least one item.
        Await.until(() -> toolbar.getMenu().size() > 0);
        return toolbar.getMenu();
    }

    static SearchView search(MainActivity main) {
        return (SearchView) toolbarMenu(main).findItem(R.id.action_search).getActionView();
    }

    /** One field of every row a list shows. */
    static List<String> column(ListView list, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row without the key throws NullPointerException on toString().
            values.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString());
        }
        return values;
    }

    /** A list's failed fetch: the error dialog, whose RETRY fetches again and Wifi Settings opens them. */
    static void checkErrorDialog(MainActivity main) {
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog appears with the progress bar already hidden, a Cancel button and a RETRY
        // button.
        assertEquals(main.getString(R.string.emadani_channels_error), shadowOf(error).getMessage());
        assertEquals("Cancel", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals("RETRY", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // RETRY fetches again, which fails again while the server is still stopped, so a new
        // dialog instance replaces the first.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The retry dialog has a neutral Wifi Settings button that opens the wireless settings
        // screen.
        assertEquals("Wifi Settings", again.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A one-element array lets the waiting lambda keep the intent it found, since the lambda
        // cannot assign a local.
        Intent[] settings = new Intent[1];
        Await.until(() -> (settings[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings[0].getAction());
    }

    @Test
    public void toolbarAndBottomNavigationReachTheThreeScreens() {
        MainActivity main = open(new Intent());
        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // A launch without extras opens Channels under the default title, and the bottom bar holds
        // three items.
        assertEquals("eMadani Live", main.getSupportActionBar().getTitle());
        assertEquals(3, nav.getMenu().size());
        assertEquals(R.id.navigation_channels, destination(main));

        main.findViewById(R.id.navigation_favourites).performClick();
        Await.until(() -> destination(main) == R.id.navigation_favourites);
        assertEquals("Favourites", toolbar.getTitle());
        main.findViewById(R.id.navigation_player).performClick();
        Await.until(() -> destination(main) == R.id.navigation_player);
        main.findViewById(R.id.navigation_channels).performClick();
        Await.until(() -> destination(main) == R.id.navigation_channels);
        assertEquals(R.id.navigation_channels, nav.getSelectedItemId());
    }

    @Test
    public void launchExtrasChooseTheScreen() {
        // "Player" and both push variants open the player; an unknown value falls back to
        // Channels.
        assertEquals(R.id.navigation_player, destination(open(new Intent().putExtra("FRAGMENT", "Player"))));
        assertEquals(R.id.navigation_player, destination(open(new Intent().putExtra("FRAGMENT", "PlayerFromFCMAutoplay"))));
        assertEquals(R.id.navigation_channels, destination(open(new Intent().putExtra("FRAGMENT", "Unknown"))));

        // A push notification's stream replaces the stored one; a missing extra clears its key.
        prefs.edit().putString("ethos_to_play", "Old ethos").apply();
        Intent push = new Intent().putExtra("FRAGMENT", "PlayerFromFCMNotification")
                .putExtra("STREAMURL", ALNOOR).putExtra("MOUNTNAME", "alnoor")
                .putExtra("DONATEMESSAGE", "Support us").putExtra("DISABLESUBSCRIPTION", "No");
        assertEquals(R.id.navigation_player, destination(open(push)));
        assertEquals(ALNOOR, prefs.getString("streamurl_to_play", null));
        assertEquals("alnoor", prefs.getString("mountname_to_play", null));
        assertEquals("Support us", prefs.getString("donate_message_to_play", null));
        assertEquals("No", prefs.getString("disable_subscription_to_play", null));
        assertFalse(prefs.contains("ethos_to_play"));

        // Favourites enabled with a starred mount makes a plain launch open Favourites.
        prefs.edit().putBoolean("favourites_enabled", true).putBoolean("favourite_alnoor", true).apply();
        assertEquals(R.id.navigation_favourites, destination(open(new Intent())));
    }

    @Test
    public void controlEventsStartAndStopThePlayerServiceAndSetTheVolume() {
        open(new Intent());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        EventBus.getDefault().post(new ControlEvent("StartServicePlay"));
        Intent service = app.getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        // Nothing stored to play yet, so the service gets an empty URL and the "No Channel
        // Selected" description.
        assertEquals("", service.getStringExtra("STREAMURL"));
        assertEquals("No Channel Selected", service.getStringExtra("STREAMDDESC"));

        prefs.edit().putString("streamurl_to_play", ALNOOR).putString("streamname_to_play", "Masjid An-Noor").apply();
        EventBus.getDefault().post(new ControlEvent("StartServicePaused"));
        service = app.getNextStartedService();
        assertEquals(ALNOOR, service.getStringExtra("STREAMURL"));
        assertEquals("Masjid An-Noor", service.getStringExtra("STREAMDDESC"));
        // PLAYWHENREADY is a string: "False" for StartServicePaused and "True" for
        // StartServicePlay.
        assertEquals("False", service.getStringExtra("PLAYWHENREADY"));
        EventBus.getDefault().post(new ControlEvent("StartServicePlay"));
        assertEquals("True", app.getNextStartedService().getStringExtra("PLAYWHENREADY"));

        EventBus.getDefault().post(new ControlEvent("StopService"));
        assertEquals(PlayerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Each volume event moves one step: 5 up to 6, then two downs to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        EventBus.getDefault().post(new ControlEvent("VolumeUp"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        EventBus.getDefault().post(new ControlEvent("VolumeDown"));
        EventBus.getDefault().post(new ControlEvent("VolumeDown"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // An unknown command starts or stops nothing and leaves the volume at 4.
        EventBus.getDefault().post(new ControlEvent("Unknown"));
        assertNull(app.getNextStartedService());
        assertNull(app.getNextStoppedService());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void purchaseOpensACustomTabElseTheWebPage() {
        MainActivity main = open(new Intent());
        String url = main.getString(R.string.eMadaniReceiverPurchaseURL);
        Menu menu = toolbarMenu(main);
        MenuItem purchase = null;
        // The item is found by its title; if none matches, purchase stays null and the next line
        // throws.
        for (int i = 0; i < menu.size(); i++) {
            if ("Buy an eMadani Receiver".contentEquals(menu.getItem(i).getTitle())) {
                purchase = menu.getItem(i);
            }
        }
        assertTrue(menu.performIdentifierAction(purchase.getItemId(), 0));
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getDataString());
        // The session extra shows the page was sent as a Custom Tabs intent rather than a plain
        // view intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // No browser on the device: the page opens in WebSiteActivity instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.performIdentifierAction(purchase.getItemId(), 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebSiteActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("URL"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        WebView web = Robolectric.buildActivity(WebSiteActivity.class, page).setup().get().findViewById(R.id.webview);
        // WebSiteActivity loads the URL extra into its WebView.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dailyRecheckRunsLicenceCheckAndShowsItsResult() {
        // 24 × 60 × 60000 = 86,400,000 ms.
        long day = 24 * 60 * 60000L;
        // Less than 24 h, or no autoplay subscription: no check.
        prefs.edit().putString("LoggedInStatus", "LoggedIn").putLong("FirstRunTimeStamp", 1)
                .putLong("TimeLicenceLastChecked", System.currentTimeMillis() - day + 60000).apply();
        prefs.edit().putString("emadanilive_autoplay_alnoor", "Subscribed").apply();
        assertNull(shadowOf(open(new Intent())).getNextStartedActivityForResult());
        prefs.edit().remove("emadanilive_autoplay_alnoor").putLong("TimeLicenceLastChecked", System.currentTimeMillis() - day - 60000).apply();
        assertNull(shadowOf(open(new Intent())).getNextStartedActivityForResult());

        FirebaseAuth.setCurrentUserForTest(new FirebaseUser("t1-recheck", "Recheck", "recheck@example.org"));
        FirebaseFirestore.getInstance().collection("LicencedUsers").document("t1-recheck")
                .set(Collections.singletonMap("AutoplayLicenceActive", false));
        // The last check is still over a day old from the earlier edit and the subscription is
        // back, so this launch starts LicenceCheck.
        prefs.edit().putString("emadanilive_autoplay_alnoor", "Subscribed").apply();
        MainActivity main = open(new Intent());
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LicenceCheck.class.getName(), check.intent.getComponent().getClassName());
        assertEquals(5656, check.requestCode);
        LicenceCheck licence = Robolectric.buildActivity(LicenceCheck.class, check.intent).setup().get();
        Await.until(licence::isFinishing);
        // The user's licence is marked inactive, so the toast joins the recheck error and the
        // unlicenced message with a space.
        shadowOf(main).receiveResult(check.intent, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        assertEquals(main.getString(R.string.autoplay_recheck_error) + " " + main.getString(R.string.autoplay_account_unlicenced),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunOnAReceiverAsksToLogIn() {
        // The default model is not treated as a receiver, so no prompt appears, and the first run
        // stores a non-zero FirstRunTimeStamp.
        open(new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotEquals(0, prefs.getLong("FirstRunTimeStamp", 0));

        prefs.edit().remove("FirstRunTimeStamp").apply();
        // Removing the timestamp makes this another first run, and the "EMR-100" model is treated
        // as a receiver.
        ShadowBuild.setModel("EMR-100");
        MainActivity main = open(new Intent());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.log_in_title_receiver), shadowOf(prompt).getTitle());
        assertFalse(shadowOf(prompt).isCancelable());
        // The prompt cannot be cancelled; its positive button sets isActivating and starts
        // LicenceCheck with request code 5656.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> main.isActivating);
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LicenceCheck.class.getName(), check.intent.getComponent().getClassName());
        assertEquals(5656, check.requestCode);

        // Asked once only.
        open(new Intent());
        // The same dialog is still the latest, so the relaunch showed no new prompt now that
        // FirstRunTimeStamp is stored again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
