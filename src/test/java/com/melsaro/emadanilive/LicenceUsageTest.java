/*
 * Opens ReviewLicenceUsage for a signed-in uid with an AutoplayLicenceAllowance extra and checks
 * what it shows from ActivatedDevices/<uid> and its DeviceDetails documents: one row per counted
 * device and an InformationBox text that depends on whether this device is counted and whether a
 * licence is spare. Tapping a row asks to remove that device; tapping the box, only when
 * canActivate is set, starts LicenceCheck with request code 5656, and its result makes the screen
 * toast, open SettingsSubscribe and finish. Documents are seeded with LicenceCheckTest's helpers,
 * setUp stores DEVICE as this device's ID and tearDown signs out.
 */
package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.LicenceCheckTest.DEVICE;
import static com.melsaro.emadanilive.LicenceCheckTest.doc;
import static com.melsaro.emadanilive.LicenceCheckTest.field;
import static com.melsaro.emadanilive.LicenceCheckTest.fields;
import static com.melsaro.emadanilive.LicenceCheckTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

/** ReviewLicenceUsage lists the licenced devices, removes one, activates this device. */
@RunWith(RobolectricTestRunner.class)
public class LicenceUsageTest {
    @Before
    public void setUp() {
        // Stores DEVICE as DeviceID, which is how the screen recognises this device's row and
        // whether it is counted.
        LicenceCheckTest.settings();
    }

    @After
    public void tearDown() {
        FirebaseAuth.setCurrentUserForTest(null);
    }

    /** Opens the screen for uid as SettingsSubscribe does, once its list is filled. */
    static ReviewLicenceUsage open(String uid, double allowance) {
        signIn(uid);
        // Passed as a double, the same type LicenceCheck returns as LICENCEALLOWANCE.
        Intent intent = new Intent().putExtra("AutoplayLicenceAllowance", allowance);
        ReviewLicenceUsage review = Robolectric.buildActivity(ReviewLicenceUsage.class, intent).setup().get();
        // The progress bar going to GONE marks the end of loading, so rows and information text
        // are ready after this wait.
        Await.until(() -> review.progressBar.getVisibility() == View.GONE);
        return review;
    }

    static List<String> rows(ReviewLicenceUsage review) {
        ListView list = review.findViewById(R.id.device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "Listing" value is the row text; String.valueOf
            // turns a missing value into "null" instead of throwing.
            rows.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("Listing")));
        }
        return rows;
    }

    static String info(ReviewLicenceUsage review) {
        return ((TextView) review.findViewById(R.id.InformationBox)).getText().toString();
    }

    @Test
    public void listsRemovesAndActivates() {
        // No user is signed in yet, so the screen only shows a toast.
        Robolectric.buildActivity(ReviewLicenceUsage.class).setup();
        assertEquals("You must be logged in to view or amend licences", ShadowToast.getTextOfLatestToast());

        doc("LicencedUsers", "t3-lu-user").set(fields("AutoplayLicenceAllowance", 3));
        doc("ActivatedDevices", "t3-lu-user").set(fields("DevicesConsumingLicences", Arrays.asList("dev-a", "dev-b", "dev-c")));
        // Only dev-a has a details document; its row reads manufacturer, model, Android version,
        // last activation time and ID, while dev-b and dev-c fall back to the ID plus "(No device
        // details)".
        doc("ActivatedDevices", "t3-lu-user", "DeviceDetails", "dev-a").set(fields("DeviceManufacturer", "Samsung",
                "DeviceModel", "SM-T510", "AndroidVersion", "11", "LastActivated", new Date()));
        ReviewLicenceUsage review = open("t3-lu-user", 3);
        List<String> rows = rows(review);
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches("Samsung SM-T510 \\(Android 11\\)\nLast activated: .+\nDeviceID: dev-a")));
        // Used as the click position below; it is -1 if the expected dev-b text is not among the
        // rows.
        int b = rows.indexOf("DeviceID: dev-b\n(No device details)");
        // Three devices counted against an allowance of 3 and DEVICE not among them: not activated
        // and no licence spare.
        assertTrue(info(review).startsWith("THIS DEVICE IS NOT ACTIVATED FOR AUTOPLAY. You are already using all 3"));

        // Removing one reloads the list and the information box, which now offers activation.
        ListView list = review.findViewById(R.id.device_list);
        // The click is passed a null view and position b; the confirmation dialog is titled with
        // that row's device ID.
        list.performItemClick(null, b, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device: dev-b", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> list.getAdapter() != null && rows(review).size() == 2);
        assertFalse(rows(review).toString().contains("dev-b"));
        // After removal 2 of 3 are used, so a licence is spare and the box now offers activation;
        // the stored list keeps dev-a before dev-c.
        assertTrue(info(review).startsWith("THIS DEVICE IS NOT ACTIVATED FOR AUTOPLAY.\n\nClick here to activate"));
        assertTrue(info(review).contains("You have used 2 of 3 autoplay licences."));
        assertEquals(Arrays.asList("dev-a", "dev-c"), field("DevicesConsumingLicences", "ActivatedDevices", "t3-lu-user"));

        review.findViewById(R.id.InformationBox).performClick();
        ShadowActivity.IntentForResult activate = shadowOf(review).getNextStartedActivityForResult();
        assertEquals(5656, activate.requestCode);
        // The activation intent is run as a real LicenceCheck; the LicencedUsers allowance of 3
        // with two devices counted leaves room, so DEVICE is appended.
        LicenceCheck check = Robolectric.buildActivity(LicenceCheck.class, activate.intent).setup().get();
        Await.until(check::isFinishing);
        // Handing the result back makes the screen toast the status, start SettingsSubscribe and
        // finish.
        shadowOf(review).receiveResult(activate.intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertEquals("Status: Licenced", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsSubscribe.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        assertTrue(review.isFinishing());
        assertEquals(Arrays.asList("dev-a", "dev-c", DEVICE), field("DevicesConsumingLicences", "ActivatedDevices", "t3-lu-user"));
    }

    /** The information box for each licence state; only a spare licence lets a tap activate. */
    @Test
    public void statusTexts() {
        doc("ActivatedDevices", "t3-lu-in-full").set(fields("DevicesConsumingLicences", Arrays.asList(DEVICE)));
        // DEVICE is the only counted device against an allowance of 1, giving the
        // activated-and-full text.
        ReviewLicenceUsage inFull = open("t3-lu-in-full", 1);
        assertTrue(info(inFull).startsWith("This device is activated for autoplay. You have used 1 of 1 autoplay licences. Additional licences"));

        // An allowance of 2.5 shows as 2, and 2 used is still under it.
        doc("ActivatedDevices", "t3-lu-in-spare").set(fields("DevicesConsumingLicences", Arrays.asList(DEVICE, "other")));
        ReviewLicenceUsage inSpare = open("t3-lu-in-spare", 2.5);
        assertTrue(info(inSpare).startsWith("This device is activated for autoplay. You have used 2 of 2 autoplay licences.\n\nThis Device: "));
        // The row for this device carries an extra "(This Device)" line under its ID.
        assertTrue(rows(inSpare).toString().contains("DeviceID: " + DEVICE + "\n(No device details)\n(This Device)"));

        doc("ActivatedDevices", "t3-lu-out-full").set(fields("DevicesConsumingLicences", Arrays.asList("other")));
        // Only another device is counted and the allowance of 1 is used up, so activation is not
        // offered.
        ReviewLicenceUsage outFull = open("t3-lu-out-full", 1);
        assertTrue(info(outFull).startsWith("THIS DEVICE IS NOT ACTIVATED FOR AUTOPLAY. You are already using all 1 allocated"));
        assertFalse(outFull.canActivate);
        outFull.findViewById(R.id.InformationBox).performClick();
        // With canActivate false a tap on the box starts no LicenceCheck.
        assertNull(shadowOf(outFull).getNextStartedActivityForResult());

        ReviewLicenceUsage none = open("t3-lu-none", 1);
        // A uid with no documents keeps the default information_box string and a single
        // placeholder row.
        assertEquals(none.getString(R.string.information_box), info(none));
        assertEquals(Arrays.asList("No devices are activated"), rows(none));
        ((ListView) none.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        // Runs any posted work before the check, so a dialog shown after the tap on the
        // placeholder row would still be caught.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
