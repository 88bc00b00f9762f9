/*
 * Tests SettingsSubscribe against the "Settings" preferences and the Firestore documents written
 * through LicenceCheckTest's helpers. Each test seeds preferences or signs a user in, opens the
 * activity, and reads the screen through three helpers: sorted list rows, a TextView's text and a
 * view's visibility. Clicks are checked by the intents the activity's shadow records. The main
 * looper is idled after actions so posted work runs before the next assertion. tearDown clears the
 * signed-in user so one test's account does not carry into the next.
 */
package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.LicenceCheckTest.DEVICE;
import static com.melsaro.emadanilive.LicenceCheckTest.doc;
import static com.melsaro.emadanilive.LicenceCheckTest.fields;
import static com.melsaro.emadanilive.LicenceCheckTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** SettingsSubscribe, its subscription lists, licence status lines and prompts. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSettingsTest {
    /**
     * Tests write to these preferences before opening the activity and read them back after
     * clicks.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = LicenceCheckTest.settings();
    }

    @After
    public void tearDown() {
        FirebaseAuth.setCurrentUserForTest(null);
    }

    /**
     * Items go through String.valueOf, so the strings are whatever the adapter's items render as.
     * Sorting makes assertions independent of adapter order.
     */
    static List<String> rows(SettingsSubscribe settings, int list) {
        ListView view = settings.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(view.getAdapter().getItem(i)));
        }
        Collections.sort(rows);
        return rows;
    }

    static String text(SettingsSubscribe settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    static boolean shown(SettingsSubscribe settings, int id) {
        return settings.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * setup() runs create, start and resume, so the lists and status lines reflect preferences and
     * sign-in state as they stand at this call.
     */
    static SettingsSubscribe open() {
        return Robolectric.buildActivity(SettingsSubscribe.class).setup().get();
    }

    @Test
    public void listsSubscriptionsPromptsAndUnsubscribesSignedOut() {
        // Each subscription takes two keys: the topic key holding "Subscribed" and a "desc_" key
        // with its display name. main_masjid_desc naming the same channel gives the autoplay row
        // its "(My Main Masjid)" suffix.
        prefs.edit().putString("emadanilive_autoplay_alnoor", "Subscribed")
                .putString("desc_emadanilive_autoplay_alnoor", "Masjid An-Noor")
                .putString("main_masjid_desc", "Masjid An-Noor")
                .putString("emadanilive_notification_alnoor", "Subscribed")
                .putString("desc_emadanilive_notification_alnoor", "Masjid An-Noor")
                .putString("emadanilive_notification_eastbury", "Subscribed")
                .putString("desc_emadanilive_notification_eastbury", "Eastbury Islamic Centre").commit();
        SettingsSubscribe settings = open();
        assertEquals(Arrays.asList("Masjid An-Noor (My Main Masjid)"), rows(settings, R.id.autoplay_list));
        assertEquals(Arrays.asList("Eastbury Islamic Centre", "Masjid An-Noor"), rows(settings, R.id.notifications_list));
        assertEquals("Not logged in (Autoplay is disabled)", text(settings, R.id.activation_status));
        assertEquals("Log in to activate autoplay", text(settings, R.id.log_in));
        assertFalse(shown(settings, R.id.log_out));
        assertEquals("Device ID: " + DEVICE + "*", text(settings, R.id.device_id));

        // Both permission buttons show while subscriptions exist. Later steps check that the
        // overlay button goes away with the autoplay list and the battery button with the
        // notification list.
        assertTrue(shown(settings, R.id.disable_battery_optimisation) && shown(settings, R.id.get_overlay_permission));
        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.disable_battery_optimisation).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadow.getNextStartedActivity().getAction());
        settings.findViewById(R.id.get_overlay_permission).performClick();
        // The overlay screen is started for a result and the battery screen is not, so each intent
        // is read from a different shadow queue.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivityForResult().intent.getAction());
        settings.findViewById(R.id.log_in).performClick();
        ShadowActivity.IntentForResult logIn = shadow.getNextStartedActivityForResult();
        assertEquals(LicenceCheck.class.getName(), logIn.intent.getComponent().getClassName());
        // The log-in request code is pinned here; licenceStatusTexts later feeds a LicenceCheck
        // result back against that same request.
        assertEquals(5656, logIn.requestCode);

        settings.findViewById(R.id.cancel_autoplay).performClick();
        // Idling runs any work the click posted before the lists are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("No autoplay channels"), rows(settings, R.id.autoplay_list));
        assertFalse(shown(settings, R.id.cancel_autoplay));
        assertFalse(shown(settings, R.id.get_overlay_permission));
        // Cancelling autoplay also removes main_masjid_desc, while both notification rows stay.
        assertFalse(prefs.contains("main_masjid_desc"));
        assertEquals(2, rows(settings, R.id.notifications_list).size());
        assertTrue(shown(settings, R.id.disable_battery_optimisation));

        settings.findViewById(R.id.cancel_notifications).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("No notification channels"), rows(settings, R.id.notifications_list));
        // Once both lists are empty, the battery button hides too.
        assertFalse(shown(settings, R.id.disable_battery_optimisation));
    }

    @Test
    public void signedInShowsLicenceReviewsAndLogsOut() {
        // An allowance of 2 and a device list holding only this device's DEVICE id give an
        // activated device with one licence used.
        signIn("t3-ss-user");
        doc("LicencedUsers", "t3-ss-user").set(fields("AutoplayLicenceAllowance", 2));
        doc("ActivatedDevices", "t3-ss-user").set(fields("DevicesConsumingLicences", Arrays.asList(DEVICE)));
        SettingsSubscribe settings = open();
        assertEquals("Account Test t3-ss-user has an autoplay licence for 2 devices.", text(settings, R.id.activation_status));
        assertEquals("This device is activated. You have used 1 autoplay licence.", text(settings, R.id.device_activation_status));
        assertFalse(shown(settings, R.id.log_in));

        settings.findViewById(R.id.review_licence).performClick();
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReviewLicenceUsage.class.getName(), review.getComponent().getClassName());
        // The allowance is stored as the integer 2 but arrives as a double extra; a delta of 0
        // demands exactly 2.0.
        assertEquals(2.0, review.getDoubleExtra("AutoplayLicenceAllowance", 0), 0);

        settings.findViewById(R.id.log_out).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button logs out. The looper is idled so the status line and
        // preferences reflect the log-out before they are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Not logged in (Autoplay is disabled)", text(settings, R.id.activation_status));
        assertEquals("LoggedOut", prefs.getString("LoggedInStatus", ""));
        // The read defaults to true, so a missing AutoplayActivated key fails this assertion as
        // well as a true one.
        assertFalse(prefs.getBoolean("AutoplayActivated", true));
    }

    /** The account line and AutoplayLicenceStatusListener's device line for each licence state. */
    @Test
    public void licenceStatusTexts() {
        // One activity serves every case. refreshLicenceStatus followed by idling reloads the
        // lines for whoever is signed in at that moment, so no case reopens the screen.
        SettingsSubscribe settings = open();
        // Device lists are split on commas. t3-ss-full lists DEVICE, so this device is activated
        // with 2 of 2 used. t3-ss-out uses 1 of 1 and t3-ss-spare 2 of 3, both on other ids. A
        // null device line means the device status view must be hidden.
        String[][] cases = {
                // user, allowance, devices ("-": no devices document), account line, device line
                {"t3-ss-full", "2", DEVICE + ",other", "for 2 devices.", "This device is activated. You are using all allocated autoplay licences."},
                {"t3-ss-out", "1", "other", "for 1 device.", "This device is NOT activated. You are already using all allocated autoplay licences."},
                {"t3-ss-spare", "3", "a,b", "for 3 devices.", "This device is NOT activated. You have used 2 autoplay licences."},
                {"t3-ss-none", "1", "-", "for 1 device.", "No licences have been used. This device does not have an autoplay licence assigned."},
                {"t3-ss-zero", "0", "-", "has zero autoplay licences assigned. Autoplay will not work.", null},
        };
        for (String[] c : cases) {
            signIn(c[0]);
            doc("LicencedUsers", c[0]).set(fields("AutoplayLicenceAllowance", Integer.parseInt(c[1])));
            // The "-" cases write no devices document, so the activity sees it absent rather than
            // empty.
            if (!c[2].equals("-")) {
                doc("ActivatedDevices", c[0]).set(fields("DevicesConsumingLicences", Arrays.asList(c[2].split(","))));
            }
            settings.refreshLicenceStatus();
            ShadowLooper.idleMainLooper();
            // The user id is the assertion message, so a failure names its case.
            assertTrue(c[0], text(settings, R.id.activation_status).endsWith(c[3]));
            assertEquals(c[0], c[4] != null, shown(settings, R.id.device_activation_status));
            if (c[4] != null) {
                assertEquals(c[4], text(settings, R.id.device_activation_status));
            }
            // Only a device holding a licence is not offered activation; full accounts get the hint.
            assertEquals(c[0], !c[0].equals("t3-ss-full"), shown(settings, R.id.log_in));
            // The device-id info ends with the device_id_remove hint exactly when the device line
            // says all licences are allocated. That is true for t3-ss-full and t3-ss-out and false
            // for the rest, including t3-ss-zero, whose device line is null.
            assertEquals(c[0], c[4] != null && c[4].contains("all allocated"),
                    text(settings, R.id.device_id_info).endsWith(settings.getString(R.string.device_id_remove)));
        }

        signIn("t3-ss-off");
        // With AutoplayLicenceActive false, the account line reports no licence and the log-in
        // button offers activation on this device.
        doc("LicencedUsers", "t3-ss-off").set(fields("AutoplayLicenceActive", false));
        settings.refreshLicenceStatus();
        ShadowLooper.idleMainLooper();
        assertEquals("Account Test t3-ss-off is not licenced for autoplay. Autoplay will not work.", text(settings, R.id.activation_status));
        assertEquals("Activate autoplay on this device", text(settings, R.id.log_in));

        // Activating on a full account: LicenceCheck's result opens the licence review.
        signIn("t3-ss-out");
        // t3-ss-out's documents from the loop still exist: an allowance of 1 and one other device
        // listed, so LicenceCheck finds no spare licence.
        settings.refreshLicenceStatus();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.log_in).performClick();
        ShadowActivity.IntentForResult logIn = shadowOf(settings).getNextStartedActivityForResult();
        LicenceCheck check = Robolectric.buildActivity(LicenceCheck.class, logIn.intent).setup().get();
        // Waiting until LicenceCheck is finishing makes its result code and intent final before
        // they are handed back.
        Await.until(check::isFinishing);
        // The result is delivered against the original request intent, which leads
        // SettingsSubscribe to show the failure toast and open ReviewLicenceUsage with allowance
        // 1.
        shadowOf(settings).receiveResult(logIn.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertEquals("Autoplay activation failed: All autoplay licences of this account are in use.",
                ShadowToast.getTextOfLatestToast());
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReviewLicenceUsage.class.getName(), review.getComponent().getClassName());
        assertEquals(1.0, review.getDoubleExtra("AutoplayLicenceAllowance", 0), 0);
    }
}
