/*
 * Runs the LicenceCheck activity against the Firebase auth and Firestore used by the test setup
 * and reads its result intent. Tests sign a uid in with signIn(), seed LicencedUsers/<uid> and
 * ActivatedDevices/<uid> documents (with DeviceDetails/<device> below) through doc() and fields(),
 * then check() runs the activity until it finishes and returns the intent carrying LICENCESTATUS,
 * LICENCEMESSAGE and LICENCEALLOWANCE. settings() stores DEVICE as this device's ID before each
 * test, and tearDown signs the user out so the next test starts logged out. The static helpers are
 * also used by LicenceUsageTest.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.listeners.ActivatedDevicesCompleteListener;

import com.firebase.ui.auth.KickoffActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** LicenceCheck signs in (or not), reads the licence and registers this device. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    /**
     * Stored as DeviceID by settings(); the registration checks expect exactly this value in
     * DevicesConsumingLicences and as the DeviceDetails document id.
     */
    static final String DEVICE = "t3-this-device";

    /** The stand-in store's document at path (collection, id, sub-collection, id...). */
    static DocumentReference doc(String... path) {
        // The path alternates collection and document ids and must have an even length; for
        // ("ActivatedDevices", "u", "DeviceDetails", "d") it resolves ActivatedDevices/u, then
        // DeviceDetails/d under it. An odd length throws ArrayIndexOutOfBoundsException at path[i
        // + 1].
        DocumentReference d = FirebaseFirestore.getInstance().collection(path[0]).document(path[1]);
        for (int i = 2; i < path.length; i += 2) {
            d = d.collection(path[i]).document(path[i + 1]);
        }
        return d;
    }

    static Map<String, Object> fields(Object... pairs) {
        // Arguments alternate key and value: a non-String key throws ClassCastException, an odd
        // count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static Object field(String field, String... path) {
        // getResult() is called at once, so this relies on the read having completed when get()
        // returns; a field the document lacks comes back as null.
        return doc(path).get().getResult().get(field);
    }

    /** The Settings preferences, with this device's ID stored as StartActivity stores it. */
    static SharedPreferences settings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // commit() rather than apply(), so the ID is written before LicenceCheck starts reading
        // it.
        prefs.edit().putString("DeviceID", DEVICE).commit();
        return prefs;
    }

    static void signIn(String uid) {
        FirebaseAuth.setCurrentUserForTest(new FirebaseUser(uid, "Test " + uid, uid + "@example.org"));
    }

    /** Runs LicenceCheck for uid to its end; its result intent. */
    static Intent check(String uid) {
        signIn(uid);
        LicenceCheck check = Robolectric.buildActivity(LicenceCheck.class).setup().get();
        Await.until(check::isFinishing);
        // Every outcome in these tests, error, unlicenced or licenced, finishes with result code
        // 5656.
        assertEquals(5656, shadowOf(check).getResultCode());
        return shadowOf(check).getResultIntent();
    }

    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = settings();
    }

    @After
    public void tearDown() {
        FirebaseAuth.setCurrentUserForTest(null);
    }

    @Test
    public void signInCancelledEndsErrorChecking() {
        // No user is signed in here, so LicenceCheck starts the sign-in flow for a result instead
        // of reading the licence.
        LicenceCheck check = Robolectric.buildActivity(LicenceCheck.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(KickoffActivity.class.getName(), signIn.intent.getComponent().getClassName());
        Activity kickoff = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup().get();
        // The kickoff activity's own result, with no sign-in made, is handed back to LicenceCheck
        // as the user cancelling.
        shadowOf(check).receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());

        assertTrue(check.isFinishing());
        assertEquals(5656, shadowOf(check).getResultCode());
        Intent result = shadowOf(check).getResultIntent();
        assertEquals("ErrorChecking", result.getStringExtra("LICENCESTATUS"));
        assertEquals(check.getString(R.string.auth_cancelled), result.getStringExtra("LICENCEMESSAGE"));
        // A cancelled sign-in also records the user as logged out.
        assertEquals("LoggedOut", prefs.getString("LoggedInStatus", ""));
    }

    @Test
    public void signedInDeviceIsRegisteredAndCounted() {
        // No LicencedUsers document is written for this uid, yet the outcome is Licenced and the
        // device is registered.
        Intent result = check("t3-lc-new");
        assertEquals("Licenced", result.getStringExtra("LICENCESTATUS"));
        assertEquals(Collections.singletonList(DEVICE), field("DevicesConsumingLicences", "ActivatedDevices", "t3-lc-new"));
        String[] details = {"ActivatedDevices", "t3-lc-new", "DeviceDetails", DEVICE};
        // The device's DeviceDetails document carries the model reported by Build.MODEL and a
        // FirstActivated value.
        assertEquals(Build.MODEL, field("DeviceModel", details));
        assertNotNull(field("FirstActivated", details));
        assertTrue(prefs.getBoolean("AutoplayActivated", false));
        assertEquals("LoggedIn", prefs.getString("LoggedInStatus", ""));
    }

    @Test
    public void outcomesFollowTheLicenceDocuments() {
        // An allowance of 0 gives Unlicenced before any registration, so no ActivatedDevices
        // document is created.
        doc("LicencedUsers", "t3-lc-zero").set(fields("AutoplayLicenceAllowance", 0));
        Intent zero = check("t3-lc-zero");
        assertEquals("Unlicenced", zero.getStringExtra("LICENCESTATUS"));
        assertEquals("This account has zero autoplay licences.", zero.getStringExtra("LICENCEMESSAGE"));
        assertFalse(doc("ActivatedDevices", "t3-lc-zero").get().getResult().exists());

        // An allowance of 2 with AutoplayLicenceActive false still gives the not-licenced message,
        // so the active flag is checked regardless of allowance.
        doc("LicencedUsers", "t3-lc-off").set(fields("AutoplayLicenceAllowance", 2, "AutoplayLicenceActive", false));
        assertEquals("This account is not licenced for autoplay.", check("t3-lc-off").getStringExtra("LICENCEMESSAGE"));

        // Allowance 1 with one other device already counted leaves no spare licence.
        doc("LicencedUsers", "t3-lc-full").set(fields("AutoplayLicenceAllowance", 1));
        doc("ActivatedDevices", "t3-lc-full").set(fields("DevicesConsumingLicences", Arrays.asList("other")));
        Intent full = check("t3-lc-full");
        assertEquals("Unlicenced", full.getStringExtra("LICENCESTATUS"));
        assertEquals("All autoplay licences of this account are in use.", full.getStringExtra("LICENCEMESSAGE"));
        // The allowance comes back as a double extra, 1.0 for the stored 1; AutoplayActivated is
        // stored as false on this outcome.
        assertEquals(1.0, full.getDoubleExtra("LICENCEALLOWANCE", 0), 0);
        assertFalse(prefs.getBoolean("AutoplayActivated", true));

        // Allowance 2 with one device used leaves a spare, so DEVICE is appended after "other",
        // keeping the list order.
        doc("LicencedUsers", "t3-lc-spare").set(fields("AutoplayLicenceAllowance", 2));
        doc("ActivatedDevices", "t3-lc-spare").set(fields("DevicesConsumingLicences", Arrays.asList("other")));
        assertEquals("Licenced", check("t3-lc-spare").getStringExtra("LICENCESTATUS"));
        assertEquals(Arrays.asList("other", DEVICE), field("DevicesConsumingLicences", "ActivatedDevices", "t3-lc-spare"));

        // Already counted on a full account: licenced again, FirstActivated kept.
        String[] details = {"ActivatedDevices", "t3-lc-full", "DeviceDetails", DEVICE};
        // FirstActivated is seeded with the epoch and DEVICE is already the one counted device, so
        // the full allowance of 1 still lets it in.
        doc(details).set(fields("FirstActivated", new Date(0)));
        doc("ActivatedDevices", "t3-lc-full").set(fields("DevicesConsumingLicences", Arrays.asList(DEVICE)));
        assertEquals("Licenced", check("t3-lc-full").getStringExtra("LICENCESTATUS"));
        // The seeded FirstActivated survives while LastActivated is written, so a re-activation
        // updates only the last time.
        assertEquals(new Date(0), field("FirstActivated", details));
        assertNotNull(field("LastActivated", details));

        // A failed read of the devices document is an error and keeps the stored activation.
        signIn("t3-lc-new");
        LicenceCheck check = Robolectric.buildActivity(LicenceCheck.class).setup().get();
        // The listener is called directly with a failed task, skipping the real read;
        // AutoplayActivated is still true from the licenced checks earlier in this test, and the
        // assert shows the failure leaves it so.
        new ActivatedDevicesCompleteListener(check).onComplete(Tasks.forException(new Exception("offline")));
        Intent failed = shadowOf(check).getResultIntent();
        assertEquals("ErrorChecking", failed.getStringExtra("LICENCESTATUS"));
        assertEquals("Error getting the licence details.", failed.getStringExtra("LICENCEMESSAGE"));
        assertTrue(prefs.getBoolean("AutoplayActivated", false));
    }
}
