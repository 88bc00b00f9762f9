/*
 * Each test opens MainActivity, whose nav host shows ChannelsFragment first, and lets the fragment
 * fetch the channel feed from the local RadioServer. Assertions read the list adapter's row maps
 * column by column through MainActivityTest.column. Tests of parsing rules skip the network:
 * feed() empties the fragment's channel list and hands a written feed straight to
 * ChannelsLoadListener, as a reload would. tearDown finishes the activity and puts eastbury back
 * offline, since the first test makes it live.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.channels.listeners.ChannelsLoadListener;

import com.melsaro.emadanilive.ui.channels.ChannelsFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

/** The Channels screen, and the rules of its feed parsing and filters. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() {
        RadioServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        RadioServer.start().setLive("eastbury", false);
    }

    private ChannelsFragment start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.user_list);
        return (ChannelsFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    private ChannelsFragment open() {
        ChannelsFragment fragment = start();
        // The adapter is set only once a feed response has been parsed, so open() returns with the
        // list filled.
        Await.until(() -> list.getAdapter() != null);
        return fragment;
    }

    private List<String> column(String key) {
        return MainActivityTest.column(list, key);
    }

    /** Hands a feed to the fragment as its load does: the list emptied, then the response. */
    private static void feed(ChannelsFragment fragment, String mounts) throws Exception {
        fragment.allChannels.clear();
        // org.json accepts the single-quoted keys and values used in these test feeds.
        new ChannelsLoadListener(fragment).onResponse(new JSONObject("{'mounts': [" + mounts + "]}"));
    }

    private static String icon(int id) {
        // Indicator columns hold drawable IDs as strings, so expected icons are written the same
        // way; a row without that icon holds "0".
        return Integer.toString(id);
    }

    @Test
    public void feedIsListedWithStatusAndSubscriptionIconsAndReloads() {
        // A "Pending" autoplay topic gives no icon: alnoor's autoplay column stays "0", while
        // darululoom, "Subscribed", shows the repeat icon.
        prefs.edit().putBoolean("favourite_eastbury", true).putString("emadanilive_notification_alnoor", "Subscribed")
                .putString("emadanilive_autoplay_darululoom", "Subscribed").putString("emadanilive_autoplay_alnoor", "Pending").apply();
        open();
        assertEquals(Arrays.asList("Masjid An-Noor", "Eastbury Islamic Centre", "Madani Radio 24/7", "Darul Uloom Durban"), column("streamname"));
        // Stream status maps to icons: alnoor live, eastbury and darululoom offline, madaniradio
        // 24/7.
        assertEquals(Arrays.asList(icon(R.drawable.ic_icon_livenow), icon(R.drawable.ic_icon_offline), icon(R.drawable.ic_icon_live24x7),
                icon(R.drawable.ic_icon_offline)), column("stream_indicator"));
        assertEquals(Arrays.asList("Masjid", "Islamic Centre", "Radio", "Madrasah"), column("genre"));
        assertEquals(Arrays.asList("Sponsored", "", "", ""), column("sponsored"));
        assertEquals(Arrays.asList("0", icon(R.drawable.ic_star_black_24dp), "0", "0"), column("fav_indicator"));
        assertEquals(Arrays.asList(icon(R.drawable.ic_notifications_black_24dp), "0", "0", "0"), column("notification_indicator"));
        assertEquals(Arrays.asList("0", "0", "0", icon(R.drawable.ic_repeat_black_24dp)), column("autoplay_indicator"));
        // Renders row 0 with the real layout, checking that the adapter binds the keys to the
        // row's views and not only to the maps.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Masjid An-Noor", ((TextView) row.findViewById(R.id.streamname)).getText().toString());
        assertEquals("Sponsored", ((TextView) row.findViewById(R.id.sponsored)).getText().toString());

        RadioServer.start().setLive("eastbury", true);
        MainActivityTest.toolbarMenu(main).performIdentifierAction(R.id.reload_btn, 0);
        // The reload must fetch again and replace the rows: the count stays 4, not 8, and
        // eastbury's row turns Live.
        Await.until(() -> list.getAdapter().getCount() == 4 && column("streamstatus").get(1).equals("Live"));
    }

    @Test
    public void regionAndSearchNarrowTheListAndARowOpensThePlayer() {
        prefs.edit().putString("selectedRegion", "Durban").apply();
        // The stored region is applied on opening, so only the Durban channel shows and the
        // spinner starts on it.
        ChannelsFragment fragment = open();
        Spinner regions = main.findViewById(R.id.regionSpinner);
        assertEquals(Arrays.asList("Darul Uloom Durban"), column("streamname"));
        assertEquals("Durban", regions.getSelectedItem());
        assertEquals(Arrays.asList("All Regions", "Blackburn", "Durban", "Leicester"), fragment.regions);

        // Index 3 of the list above is Leicester; choosing it is also saved as selectedRegion.
        regions.setSelection(3);
        Await.until(() -> column("streamname").equals(Arrays.asList("Masjid An-Noor", "Eastbury Islamic Centre")));
        assertEquals("Leicester", prefs.getString("selectedRegion", null));
        // Search narrows within the chosen region and ignores case: "EAST" keeps only Eastbury.
        MainActivityTest.search(main).setQuery("EAST", false);
        assertEquals(Arrays.asList("Eastbury Islamic Centre"), column("streamname"));
        regions.setSelection(0);
        MainActivityTest.search(main).setQuery("madani", false);
        Await.until(() -> column("streamname").equals(Arrays.asList("Madani Radio 24/7")));

        // performItemClick needs the row view, so the ListView must have laid out its single child
        // first.
        Await.until(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click stores the clicked row's fields under the _to_play keys, then moves to the
        // player; for madaniradio that includes "none" as recordings URL and "Yes" for
        // disable_subscription.
        assertEquals("http://radiohub.example:8765/madaniradio", prefs.getString("streamurl_to_play", null));
        assertEquals("madaniradio", prefs.getString("mountname_to_play", null));
        assertEquals("none", prefs.getString("recordingsurl_to_play", null));
        assertEquals("Keep Madani Radio on air", prefs.getString("donate_message_to_play", null));
        assertEquals("", prefs.getString("salaah_times_url_to_play", null));
        assertEquals("Yes", prefs.getString("disable_subscription_to_play", null));
        Await.until(() -> MainActivityTest.destination(main) == R.id.navigation_player);
    }

    @Test
    public void failedFetchShowsTheErrorDialog() {
        // With the server stopped before the screen opens, the first fetch fails.
        RadioServer.start().stop();
        start();
        MainActivityTest.checkErrorDialog(main);
    }

    @Test
    public void missingEmptyAndNullFieldsGetTheirDefaults() throws Exception {
        ChannelsFragment fragment = open();
        String base = main.getString(R.string.eMadaniStreamURL);
        // Entry a gives only mname and a padded name, b has empty values and the string "null",
        // and c has JSON nulls. Entry d sets every field in mixed case, and the last has no mname
        // at all.
        feed(fragment, "{'mname': 'a', 'sname': '  Alpha  ', 'android_visible': '1'},"
                + "{'mname': 'b', 'sname': 'Beta', 'genre': '', 'streamurl': '', 'location': 'null', 'disable_subscription': 'no',"
                + " 'sponsored': 'no', 'sstatus': 'amber', 'android_visible': '1'},"
                + "{'mname': 'c', 'sname': 'Gamma', 'genre': null, 'streamurl': null, 'android_visible': '1'},"
                + "{'mname': 'd', 'sname': 'Delta', 'genre': 'Radio', 'streamurl': 'http://x.example/d', 'disable_subscription': 'YES',"
                + " 'sponsored': 'Yes', 'sstatus': 'GREEN', 'android_visible': '1'},"
                + "{'sname': 'Nameless', 'sstatus': 'Live24X7', 'android_visible': '1'}");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Delta", "Nameless"), column("streamname"));
        assertEquals(Arrays.asList("a", "b", "c", "d", ""), column("mountname"));
        // Without a usable streamurl the URL is the stream base plus mname (base + "a"), but an
        // entry with no mname gets an empty URL, not the bare base.
        assertEquals(Arrays.asList(base + "a", base + "b", base + "c", "http://x.example/d", ""), column("streamurl"));
        assertEquals(Arrays.asList("Other", "Other", "Other", "Radio", "Other"), column("genre"));
        assertEquals(Arrays.asList("", "", "", "", ""), column("location"));
        // Flags compare ignoring case: "YES" gives "Yes" and sponsored "Yes" gives "Sponsored";
        // anything else gives "No" or empty.
        assertEquals(Arrays.asList("No", "No", "No", "Yes", "No"), column("disable_subscription"));
        assertEquals(Arrays.asList("", "", "", "Sponsored", ""), column("sponsored"));
        // "GREEN" reads as Live and "Live24X7" as Live 24x7, both ignoring case, while "amber" or
        // no status gives the click-for-info text.
        assertEquals(Arrays.asList("Click For More Info", "Click For More Info", "Click For More Info", "Live", "Live 24x7"), column("streamstatus"));
        assertEquals(icon(R.drawable.ic_icon_click_here), column("stream_indicator").get(0));
        for (Map<String, String> row : fragment.allChannels) {
            // Every row carries the same 20 keys, none null, whatever the entry lacks.
            assertEquals(20, row.size());
            assertFalse(row.containsValue(null));
        }
    }

    @Test
    public void onlyVisibleNonDebugEntriesAreListedOnce() throws Exception {
        ChannelsFragment fragment = open();
        // Only android_visible "1" shows an entry: "0", a missing flag and "true" are hidden, and
        // so is debug_only "YES". The second v1 differs only in a field not put in rows and is
        // dropped as a repeat, while the two v6 entries differ in city and both stay.
        feed(fragment, "{'mname': 'v1', 'sname': 'Shown', 'android_visible': '1', 'debug_only': 'no'},"
                + "{'mname': 'v2', 'sname': 'Zero', 'android_visible': '0'},"
                + "{'mname': 'v3', 'sname': 'Unflagged'},"
                + "{'mname': 'v4', 'sname': 'Truthy', 'android_visible': 'true'},"
                + "{'mname': 'v5', 'sname': 'Debug', 'android_visible': '1', 'debug_only': 'YES'},"
                + "{'mname': 'v1', 'sname': 'Shown', 'android_visible': '1', 'debug_only': 'no', 'extra': 'x'},"
                + "{'mname': 'v6', 'sname': 'Twin', 'city': 'Leeds', 'android_visible': '1'},"
                + "{'mname': 'v6', 'sname': 'Twin', 'city': 'York', 'android_visible': '1'}");
        assertEquals(Arrays.asList("Shown", "Twin", "Twin"), column("streamname"));

        // Nothing to show: the no-channels dialog, for an empty feed and for one with only hidden entries.
        for (String mounts : new String[]{"", "{'mname': 'v2', 'sname': 'Zero', 'android_visible': '0'}"}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            feed(fragment, mounts);
            // assertNotSame proves each feed raised a new dialog, rather than an earlier one still
            // being the latest.
            assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(main.getString(R.string.no_channels_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void regionsAndSearchFilterByCityAndName() throws Exception {
        ChannelsFragment fragment = open();
        // r2's city differs from r1's only in case, and r4 has no city.
        feed(fragment, "{'mname': 'r1', 'sname': 'North Masjid', 'city': 'Leicester', 'android_visible': '1'},"
                + "{'mname': 'r2', 'sname': 'South Masjid', 'city': 'LEICESTER', 'android_visible': '1'},"
                + "{'mname': 'r3', 'sname': 'Accra Radio', 'city': 'Accra', 'android_visible': '1'},"
                + "{'mname': 'r4', 'sname': 'Nowhere Radio', 'android_visible': '1'}");
        // Sorted after "All Regions"; cities are told apart by case, and an empty one is no region.
        assertEquals(Arrays.asList("All Regions", "Accra"), fragment.regions.subList(0, 2));
        assertTrue(fragment.regions.containsAll(Arrays.asList("Leicester", "LEICESTER")));
        assertEquals(4, fragment.regions.size());

        Spinner regions = main.findViewById(R.id.regionSpinner);
        // The region filter ignores case: choosing "Leicester" keeps both r1 and r2.
        regions.setSelection(fragment.regions.indexOf("Leicester"));
        Await.until(() -> column("streamname").equals(Arrays.asList("North Masjid", "South Masjid")));
        MainActivityTest.search(main).setQuery("north", false);
        assertEquals(Arrays.asList("North Masjid"), column("streamname"));
        // Search matches names, not cities, so "Leicester" finds nothing in this region.
        MainActivityTest.search(main).setQuery("Leicester", false);
        assertEquals(0, list.getAdapter().getCount());
        // The latest dialog is noted so the check at the end can show that the later region and
        // search changes raise no new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        regions.setSelection(0);
        MainActivityTest.search(main).setQuery("RADIO", false);
        // Under All Regions, "RADIO" matches both radios, including r4 with no city.
        Await.until(() -> column("streamname").equals(Arrays.asList("Accra Radio", "Nowhere Radio")));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
