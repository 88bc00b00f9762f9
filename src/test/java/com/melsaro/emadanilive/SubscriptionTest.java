/*
 * Tests the player's autoplay and notification buttons on the alnoor channel, following the
 * activities they start. A test opens MainActivity through Play, clicks a button and answers the
 * AlertDialog it shows. firebaseActions then builds the started FirebaseActions by hand. Through
 * result, it also runs any chain of activities started for a result, innermost first, and feeds
 * each result back to its caller. The "Settings" preferences are read after each step to see what
 * was subscribed. setUp and tearDown reset Play and the signed-in user around every test.
 */
package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.Play.ALNOOR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.Map;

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
import org.robolectric.shadows.ShadowToast;

import radiohub.RadioServer;

/** The player's autoplay and notification buttons, then FirebaseActions (and LicenceCheck for autoplay). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    static final String AUTOPLAY = "emadanilive_autoplay_alnoor";
    static final String NOTIFICATION = "emadanilive_notification_alnoor";
    /**
     * The app keeps subscriptions, the main masjid and activation flags in these preferences; mode
     * 0 is MODE_PRIVATE.
     */
    SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    /**
     * Created on the first open() and kept for the rest of the test.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        RadioServer.start();
        Play.setUp();
    }

    @After
    public void tearDown() {
        // tearDown expects open() to have run at least once, since it drives main through its
        // remaining lifecycle.
        main.pause().stop().destroy();
        Play.setUp();
        FirebaseAuth.setCurrentUserForTest(null);
    }

    /** Opens the player on alnoor, or brings it to the front again, which sets its buttons anew. */
    void open() {
        if (main == null) {
            main = Play.openPlayer(ALNOOR);
        } else {
            // Resuming the same activity keeps its shadow, so started intents are still read from
            // one queue across opens.
            main.pause().resume();
        }
    }

    TextView button(int id) {
        return main.get().findViewById(id);
    }

    /** Clicks a player button; returns the message of the dialog it shows. */
    String click(int id) {
        button(id).performClick();
        // Only the latest dialog is read, so a click that shows no dialog would return the message
        // of an earlier one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Clicks a button of the latest dialog; its listener runs from the main looper. */
    void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the FirebaseActions the player started and, for a result, the chain of activities it starts. */
    @SafeVarargs
    final Activity firebaseActions(Class<? extends Activity>... chain) {
        // The player's started intent builds a real FirebaseActions, so that intent's extras
        // decide what the activity does.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        Activity actions = Robolectric.buildActivity(FirebaseActions.class, intent).setup().get();
        if (chain.length > 0) {
            result(actions, chain);
        }
        // Idling afterwards lets toasts and dialogs posted by the finished chain appear before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    /** Runs the activity chain[0] the caller started for a result (and its own chain); hands the result back. */
    @SafeVarargs
    final void result(Activity caller, Class<? extends Activity>... chain) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Activity callee = Robolectric.buildActivity(chain[0], started.intent).setup().get();
        // Nested calls run the deepest activity first. For LicenceCheck then KickoffActivity,
        // KickoffActivity runs and returns its result to LicenceCheck before LicenceCheck is
        // awaited.
        if (chain.length > 1) {
            result(callee, Arrays.copyOfRange(chain, 1, chain.length));
        }
        // Waiting until the callee is finishing makes its result code and data final before they
        // are handed back.
        Await.until(callee::isFinishing);
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void notificationsOnAndOffWithWarningAndConfirm() {
        open();
        button(R.id.notifications_button).performClick();
        Activity actions = firebaseActions();
        // The first click shows no dialog because nothing is subscribed yet. FirebaseActions
        // subscribes, finishes and starts nothing further.
        assertTrue(actions.isFinishing());
        assertEquals("Subscribed", settings.getString(NOTIFICATION, null));
        assertEquals("Live notifications enabled for Masjid An-Noor", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(actions).getNextStartedActivity());

        open();
        assertEquals("Notifications Enabled", button(R.id.notifications_button).getText().toString());
        // Autoplay and notifications exclude each other on one channel, and the refused click
        // starts no activity.
        assertEquals("Please disable notifications for this channel before enabling autoplay.", click(R.id.autoplay_button));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertEquals("Would you like to disable live notifications for this channel?", click(R.id.notifications_button));
        // The negative answer keeps the subscription and starts nothing. Only the positive answer
        // on the repeat click launches FirebaseActions to unsubscribe.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        click(R.id.notifications_button);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        firebaseActions();
        assertNull(settings.getString(NOTIFICATION, null));
        assertEquals("Live notifications disabled for Masjid An-Noor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplayNeedsLicenceThenOffersMainMasjid() {
        open();
        assertEquals("Autoplay needs an autoplay licence. Continue to log in and activate autoplay on this device.",
                click(R.id.autoplay_button));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Nobody signed in: the licence check ends in ErrorChecking, nothing is subscribed.
        Activity actions = firebaseActions(LicenceCheck.class, KickoffActivity.class);
        assertEquals("Autoplay activation failed: Log in was cancelled.", ShadowToast.getTextOfLatestToast());
        assertNull(settings.getString(AUTOPLAY, null));
        assertEquals(SettingsSubscribe.class.getName(), nextActivity(actions));

        // Signed in with a licence document: licensed, subscribed, and the Main Masjid prompt.
        FirebaseAuth.setCurrentUserForTest(new FirebaseUser("subscription-test-user", "Test User", "test@example.org"));
        FirebaseFirestore.getInstance().collection("LicencedUsers").document("subscription-test-user")
                .set(Map.of("AutoplayLicenceAllowance", 2, "AutoplayLicenceActive", true));
        // This device's id is put in preferences before the licence check runs.
        settings.edit().putString("DeviceID", "subscription-test-device").apply();
        click(R.id.autoplay_button);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // With a user signed in, LicenceCheck starts no KickoffActivity, so the chain is
        // LicenceCheck alone.
        actions = firebaseActions(LicenceCheck.class);
        assertTrue(settings.getBoolean("AutoplayActivated", false));
        assertEquals("Subscribed", settings.getString(AUTOPLAY, null));
        assertEquals("Autoplay (scanning) enabled for Masjid An-Noor", ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Would you like to set Masjid An-Noor as your Main Masjid?"));
        // FirebaseActions stays open while the Main Masjid prompt waits. Answering yes stores
        // mount "alnoor", starts SettingsSubscribe and then finishes.
        assertFalse(actions.isFinishing());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("alnoor", settings.getString("main_masjid_mount", null));
        assertEquals(SettingsSubscribe.class.getName(), nextActivity(actions));
        assertTrue(actions.isFinishing());
    }

    @Test
    public void autoplayOffAsksFirstAndClearsMainMasjid() {
        // Seeds an autoplay subscription with alnoor as main masjid, so the player opens with
        // autoplay shown as enabled.
        settings.edit().putString(AUTOPLAY, "Subscribed").putString("desc_" + AUTOPLAY, "Masjid An-Noor")
                .putString("main_masjid_mount", "alnoor").putString("main_masjid_desc", "Masjid An-Noor").apply();
        open();
        assertEquals("Autoplay Enabled", button(R.id.autoplay_button).getText().toString());
        assertEquals("Please disable autoplay for this channel before enabling notifications.", click(R.id.notifications_button));
        assertEquals("Would you like to disable autoplay (scanning) for this channel?", click(R.id.autoplay_button));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Activity actions = firebaseActions();
        assertNull(settings.getString(AUTOPLAY, null));
        // Turning autoplay off also clears main_masjid_mount, which pointed at alnoor.
        assertNull(settings.getString("main_masjid_mount", null));
        assertEquals("Autoplay (scanning) disabled for Masjid An-Noor", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsSubscribe.class.getName(), nextActivity(actions));

        // With autoplay activated on this device, enabling it again goes straight to FirebaseActions.
        settings.edit().putBoolean("AutoplayActivated", true).apply();
        open();
        button(R.id.autoplay_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The TOPIC extra is the subscription's preferences key, and SUBSCRIBE names the action
        // FirebaseActions is to take.
        assertEquals(AUTOPLAY, intent.getStringExtra("TOPIC"));
        assertEquals("Subscribe", intent.getStringExtra("SUBSCRIBE"));
    }
}
