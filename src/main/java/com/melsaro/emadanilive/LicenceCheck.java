/*
 * Decides whether this device may use autoplay. It signs the user in with Firebase email
 * authentication, reads their licence document from Firestore and, when a licence is available,
 * registers the device under the user's activated devices. Control runs from onCreate, or from
 * onActivityResult after sign-in, into checkLicence and then addDeviceDocument. The static helpers
 * take this activity as an argument, so listener classes can carry the flow on and reach its
 * fields. The outcomes end in finishLicenced or finishWithResult, which store the result in the
 * "Settings" preferences and return it to the caller with result code 5656.
 */
package com.melsaro.emadanilive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import app.listeners.ActivatedDevicesCompleteListener;
import app.listeners.LicenceUpdateFailureListener;
import app.listeners.LicenceUpdateSuccessListener;
import app.listeners.LicenceWriteFailureListener;
import app.listeners.LicenceWriteSuccessListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"deprecation", "ConstantConditions"})
public class LicenceCheck extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    // The one Firestore instance used by checkLicence and, through check.firestore, by the static
    // helpers.
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    public SharedPreferences prefs;

    public String deviceId;
    public String userId;
    public String statusMessage;
    // True when the check could not be completed (sign-in cancelled or failed, or the licence read
    // failed); finishWithResult then reports ErrorChecking and leaves the stored licence state
    // alone.
    public Boolean hasError;
    // Starts at 0.0, so a check that ends before the licence document is read, such as a cancelled
    // sign-in, returns LICENCEALLOWANCE 0.0.
    public Double licenceAllowance = 0.0;
    public Boolean licenceActive;
    // registerDevice adds a FirstActivated timestamp only while this is true.
    public Boolean firstActivation;
    public int pendingCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the animation
        overridePendingTransition(R.anim.fadein, R.anim.nothing);

        setContentView(R.layout.activity_licence_check);

        // Reset on each creation because finishWithResult reads it on every path that reaches it.
        hasError = false;

        // Get a reference to shared preferences
        prefs = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // Get the deviceID
        deviceId = prefs.getString("DeviceID", "");

        // A session kept from an earlier run skips the sign-in screen and goes straight to the
        // licence check.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Check auth status
        if (firebaseUser != null) {
            // User still logged in, so there's no need to prompt for log in again
            checkLicence();
        } else {
            // Choose authentication providers, without allowing new accounts
            AuthUI.IdpConfig.EmailBuilder emailBuilder = new AuthUI.IdpConfig.EmailBuilder();
            // Only existing email accounts can sign in; the sign-in screen refuses new sign-ups.
            emailBuilder.setAllowNewAccounts(false);
            List<AuthUI.IdpConfig> providers = Collections.singletonList(emailBuilder.build());

            AuthUI.SignInIntentBuilder signInIntentBuilder;

            // Show login screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AuthUI authUi = AuthUI.getInstance();
                signInIntentBuilder = authUi.createSignInIntentBuilder();
                signInIntentBuilder.setAvailableProviders(providers);
                signInIntentBuilder.setIsSmartLockEnabled(false, false);
            } else {
                AuthUI authUi = AuthUI.getInstance();
                signInIntentBuilder = authUi.createSignInIntentBuilder();
                signInIntentBuilder.setAvailableProviders(providers);
                signInIntentBuilder.setIsSmartLockEnabled(true, true);
            }
            // Request code 123 ties the result to the check in onActivityResult, which ignores any
            // other code.
            startActivityForResult(signInIntentBuilder.build(), 123);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // Successfully signed in
            if (resultCode == RESULT_OK) {
                checkLicence();
            } else {
                // A null response means the user left the sign-in screen and is reported as
                // cancelled; otherwise sign-in failed.
                statusMessage = getString(response == null ? R.string.auth_cancelled : R.string.auth_failed);
                hasError = true;
                finishWithResult();
            }
        }
    }

    public final void checkLicence() {
        // Check Firebase licence status
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        if (firebaseUser != null) {
            userId = firebaseUser.getUid();
            // The licence document is keyed by the Firebase user id.
            Task<DocumentSnapshot> licenceDetails = firestore.collection("LicencedUsers").document(userId).get();
            OnCompleteListener<DocumentSnapshot> licenceListener = new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        // A missing licence document counts as one active licence, so a user with
                        // no entry can still activate a device.
                        if (document == null || !document.exists()) {
                            // Document not found
                            licenceAllowance = 1.0;
                            licenceActive = true;
                            addDeviceDocument(LicenceCheck.this);
                        } else {
                            // getDouble and get return null for missing fields, which the checks
                            // below default to allowance 1.0 and active true, matching the
                            // no-document case.
                            licenceAllowance = document.getDouble("AutoplayLicenceAllowance");
                            licenceActive = document.get("AutoplayLicenceActive", Boolean.class);

                            if (licenceAllowance == null)
                                licenceAllowance = 1.0;

                            if (licenceActive == null)
                                licenceActive = true;

                            // Check if there are available licences for this device
                            if (licenceActive) {
                                // Example: allowance 2.0 continues to registration; 0.0 or below
                                // ends as Unlicenced with the zero-licences message, since
                                // hasError stays false.
                                if (licenceAllowance > 0) {
                                    addDeviceDocument(LicenceCheck.this);
                                } else {
                                    statusMessage = getString(R.string.autoplay_zero_licences);
                                    finishWithResult();
                                }
                            } else {
                                statusMessage = getString(R.string.autoplay_account_unlicenced);
                                finishWithResult();
                            }
                        }
                    } else {
                        statusMessage = getString(R.string.autoplay_error_getting_licence);
                        hasError = true;
                        finishWithResult();
                    }
                }
            };
            // The listener runs on the main thread, so it can update fields and finish the
            // activity directly.
            licenceDetails.addOnCompleteListener(TaskExecutors.MAIN_THREAD, licenceListener);
        } else {
            statusMessage = getString(R.string.auth_failed);
            hasError = true;
            finishWithResult();
        }
    }

    public static void addDeviceDocument(LicenceCheck check) {
        // Set to true on each lookup, so registerDevice writes FirstActivated unless the flag is
        // cleared before it runs.
        check.firstActivation = true;

        // Look up the user's activated devices document
        Task<DocumentSnapshot> activatedDevices = check.firestore.collection("ActivatedDevices").document(check.userId).get();
        ActivatedDevicesCompleteListener activatedDevicesListener = new ActivatedDevicesCompleteListener(check);
        activatedDevices.addOnCompleteListener(TaskExecutors.MAIN_THREAD, activatedDevicesListener);
    }

    public static void registerDevice(LicenceCheck check) {

        // Create a new device to add to the activated devices collection
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;

        // Merged into DeviceDetails under the user's ActivatedDevices document with
        // SetOptions.merge, so stored fields not in this map, such as an earlier FirstActivated,
        // are kept.
        Map<String, Object> device = new HashMap<>();

        // LastActivated is rewritten with the server's time on every registration.
        device.put("LastActivated", FieldValue.serverTimestamp());
        if (check.firstActivation)
            device.put("FirstActivated", FieldValue.serverTimestamp());

        device.put("DeviceManufacturer", deviceManufacturer);
        device.put("DeviceModel", deviceModel);
        device.put("AndroidVersion", androidVersion);

        // Write the device details document
        check.firestore.collection("ActivatedDevices").document(check.userId).collection("DeviceDetails").document(check.deviceId).set(device, SetOptions.merge())
                .addOnSuccessListener(new LicenceWriteSuccessListener(check))
                .addOnFailureListener(new LicenceWriteFailureListener(check));
    }

    public static void consumeLicence(LicenceCheck check) {

        // Special (array) update to update a Firestore field
        DocumentReference user = check.firestore.collection("ActivatedDevices").document(check.userId);

        // arrayUnion adds the device id only if it is absent, so running the check again on the
        // same device does not list it twice.
        user.update("DevicesConsumingLicences", FieldValue.arrayUnion(check.deviceId))
                .addOnSuccessListener(new LicenceUpdateSuccessListener(check))
                .addOnFailureListener(new LicenceUpdateFailureListener(check));
    }

    /**
     * Runs after the device details write, whether it succeeded or failed: the device is counted
     * by then, so the check ends Licenced.
     */
    public static void afterLicenceWrite(LicenceCheck check) {
        finishLicenced(check);
    }

    public static void finishLicenced(LicenceCheck check) {
        long time = new Date().getTime();

        // Marks autoplay as activated and stamps the check time, so the stored state matches the
        // Licenced result.
        SharedPreferences.Editor editor = check.prefs.edit();
        editor.putBoolean("AutoplayActivated", true);
        editor.putLong("TimeLicenceLastChecked", time);
        editor.putString("LoggedInStatus", "LoggedIn");
        editor.apply();

        Intent intent = new Intent();
        intent.putExtra("LICENCESTATUS", "Licenced");
        // Uses the same result code as finishWithResult; the caller tells outcomes apart by the
        // LICENCESTATUS extra.
        check.setResult(5656, intent);
        check.finish();
    }

    public final void finishWithResult() {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        long time = new Date().getTime();

        SharedPreferences.Editor editor = prefs.edit();

        // Only record the licence as inactive when the check itself succeeded
        if (!hasError) {
            editor.putBoolean("AutoplayActivated", false);
            editor.putLong("TimeLicenceLastChecked", time);
        }

        // Written even on error and taken from the live Firebase session, so a failed sign-in
        // stores LoggedOut.
        editor.putString("LoggedInStatus", firebaseUser != null ? "LoggedIn" : "LoggedOut");
        editor.apply();

        Intent intent = new Intent();
        // Example: a zero allowance returns Unlicenced with the zero-licences message; a failed
        // Firestore read returns ErrorChecking.
        intent.putExtra("LICENCESTATUS", !hasError ? "Unlicenced" : "ErrorChecking");
        intent.putExtra("LICENCEMESSAGE", statusMessage);
        intent.putExtra("LICENCEALLOWANCE", licenceAllowance);

        setResult(5656, intent);
        finish();
    }

    // Back does nothing, so the activity leaves only through the paths that set a result.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The fade-out pairs with the fade-in set in onCreate.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }
}
