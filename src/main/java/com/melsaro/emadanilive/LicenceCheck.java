package com.melsaro.emadanilive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import b.b.c.j;

import c.b.a.a.e_2;
import c.c.a.c.n.c_2;
import c.c.a.c.n.e0;
import c.c.a.c.n.h_2;
import c.c.c.p.s;
import c.c.c.x.g_2;
import c.c.c.x.l;
import c.c.c.x.v;
import app.listeners.ActivatedDevicesCompleteListener;
import app.listeners.LicenceUpdateFailureListener;
import app.listeners.LicenceUpdateSuccessListener;
import app.listeners.LicenceWriteFailureListener;
import app.listeners.LicenceWriteSuccessListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs the user in if needed, reads their licence and registers this device. It always ends with
 * result code 5656 and a LICENCESTATUS of "Licenced", "Unlicenced" or "ErrorChecking".
 */
@SuppressWarnings({"deprecation", "ConstantConditions"})
public class LicenceCheck extends j {

    public static final int DEFAULT_CODE = 0;

    public final FirebaseFirestore firestore = FirebaseFirestore.b();

    public SharedPreferences prefs;

    public String deviceId;
    public String userId;
    public String statusMessage;
    public Boolean hasError;
    // Returned in the result; stays 0.0 if the check ends before the licence document is read.
    public Double licenceAllowance = 0.0;
    public Boolean licenceActive;
    public Boolean firstActivation;
    public int pendingCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the animation
        overridePendingTransition(R.anim.fadein, R.anim.nothing);

        setContentView(R.layout.activity_licence_check);

        // Decides whether finishWithResult records the licence as inactive or leaves the stored
        // state alone.
        hasError = false;

        // Get a reference to shared preferences
        prefs = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // Get the deviceID
        deviceId = prefs.getString("DeviceID", "");

        s firebaseUser = FirebaseAuth.getInstance().f;

        // Check auth status
        if (firebaseUser != null) {
            // User still logged in, so there's no need to prompt for log in again
            checkLicence();
        } else {
            // Choose authentication providers, without allowing new accounts
            e_2.b_2.c_2 emailBuilder = new e_2.b_2.c_2();
            emailBuilder.a.putBoolean("extra_allow_new_emails", false);
            List<e_2.b_2> providers = Collections.singletonList(emailBuilder.a());

            e_2.a_2 signInIntentBuilder;

            // Show login screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                e_2 authUi = e_2.a();
                signInIntentBuilder = authUi.new c_2(null);
                signInIntentBuilder.b(providers);
                signInIntentBuilder.d = false;
                signInIntentBuilder.e = false;
            } else {
                e_2 authUi = e_2.a();
                signInIntentBuilder = authUi.new c_2(null);
                signInIntentBuilder.b(providers);
                signInIntentBuilder.d = true;
                signInIntentBuilder.e = true;
            }
            // Request code 123 must match the check in onActivityResult.
            startActivityForResult(signInIntentBuilder.a(), 123);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123) {
            c.b.a.a.i response = c.b.a.a.i.b(data);
            // Successfully signed in
            if (resultCode == RESULT_OK) {
                checkLicence();
            } else {
                // A null response means the user backed out of sign-in; otherwise sign-in failed.
                statusMessage = getString(response == null ? R.string.auth_cancelled : R.string.auth_failed);
                hasError = true;
                finishWithResult();
            }
        }
    }

    public final void checkLicence() {
        // Check Firebase licence status
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        s firebaseUser = firebaseAuth.f;
        if (firebaseUser != null) {
            userId = firebaseUser.J0();
            // The licence document is keyed by the user id.
            h_2<c.c.c.x.h_2> licenceDetails = firestore.a("LicencedUsers").a(userId).b();
            c_2<c.c.c.x.h_2> licenceListener = new c_2<c.c.c.x.h_2>() {
                @Override
                public void a(h_2<c.c.c.x.h_2> task) {
                    if (task.q()) {
                        c.c.c.x.h_2 document = task.m();
                        // A missing document means the defaults: one licence, active.
                        if (document == null || !document.b()) {
                            // Document not found
                            licenceAllowance = 1.0;
                            licenceActive = true;
                            addDeviceDocument(LicenceCheck.this);
                        } else {
                            licenceAllowance = document.d("AutoplayLicenceAllowance");
                            licenceActive = document.g("AutoplayLicenceActive", Boolean.class);

                            // Missing fields get the same defaults, so a document without them
                            // behaves like a missing one.
                            if (licenceAllowance == null)
                                licenceAllowance = 1.0;

                            if (licenceActive == null)
                                licenceActive = true;

                            // Check if there are available licences for this device
                            if (licenceActive) {
                                // The allowance must be strictly positive; zero or less ends as
                                // unlicensed, not as an error.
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
                        // A failed read is an error, so the stored activation state is left
                        // unchanged.
                        statusMessage = getString(R.string.autoplay_error_getting_licence);
                        hasError = true;
                        finishWithResult();
                    }
                }
            };
            e0<c.c.c.x.h_2> licenceDetailsTask = (e0) licenceDetails;
            licenceDetailsTask.c(c.c.a.c.n.j.a, licenceListener);
        } else {
            statusMessage = getString(R.string.auth_failed);
            hasError = true;
            finishWithResult();
        }
    }

    public static void addDeviceDocument(LicenceCheck check) {
        // Starts as true; registerDevice writes FirstActivated only while it is still true.
        check.firstActivation = true;

        // Look up the user's activated devices document
        h_2<c.c.c.x.h_2> activatedDevices = check.firestore.a("ActivatedDevices").a(check.userId).b();
        ActivatedDevicesCompleteListener activatedDevicesListener = new ActivatedDevicesCompleteListener(check);
        e0<c.c.c.x.h_2> activatedDevicesTask = (e0) activatedDevices;
        activatedDevicesTask.c(c.c.a.c.n.j.a, activatedDevicesListener);
    }

    public static void registerDevice(LicenceCheck check) {

        // Create a new device to add to the activated devices collection
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;

        Map<String, Object> device = new HashMap<>();

        device.put("LastActivated", l.a);
        if (check.firstActivation)
            device.put("FirstActivated", l.a);

        device.put("DeviceManufacturer", deviceManufacturer);
        device.put("DeviceModel", deviceModel);
        device.put("AndroidVersion", androidVersion);

        // Write the device details document
        check.firestore.a("ActivatedDevices").a(check.userId).a("DeviceDetails").a(check.deviceId).c(device, v.b)
                .f(new LicenceWriteSuccessListener(check))
                .d(new LicenceWriteFailureListener(check));
    }

    public static void consumeLicence(LicenceCheck check) {

        // Special (array) update to update a Firestore field
        g_2 user = check.firestore.a("ActivatedDevices").a(check.userId);

        // Updates only the DevicesConsumingLicences field, using a value built from this one
        // device id.
        user.d("DevicesConsumingLicences", new l.b_2(Arrays.asList(check.deviceId)))
                .f(new LicenceUpdateSuccessListener(check))
                .d(new LicenceUpdateFailureListener(check));
    }

    public static void finishLicenced(LicenceCheck check) {
        long time = new Date().getTime();

        SharedPreferences.Editor editor = check.prefs.edit();
        // Uses the same keys as finishWithResult, so the last check time is recorded for both
        // outcomes.
        editor.putBoolean("AutoplayActivated", true);
        editor.putLong("TimeLicenceLastChecked", time);
        editor.putString("LoggedInStatus", "LoggedIn");
        editor.apply();

        Intent intent = new Intent();
        intent.putExtra("LICENCESTATUS", "Licenced");
        // Every outcome uses 5656, so callers tell them apart by LICENCESTATUS.
        check.setResult(5656, intent);
        check.finish();
    }

    public final void finishWithResult() {

        s firebaseUser = FirebaseAuth.getInstance().f;
        long time = new Date().getTime();

        SharedPreferences.Editor editor = prefs.edit();

        // Only record the licence as inactive when the check itself succeeded
        if (!hasError) {
            editor.putBoolean("AutoplayActivated", false);
            editor.putLong("TimeLicenceLastChecked", time);
        }

        // Set from the current sign-in state even when the check failed.
        editor.putString("LoggedInStatus", firebaseUser != null ? "LoggedIn" : "LoggedOut");
        editor.apply();

        Intent intent = new Intent();
        intent.putExtra("LICENCESTATUS", !hasError ? "Unlicenced" : "ErrorChecking");
        intent.putExtra("LICENCEMESSAGE", statusMessage);
        intent.putExtra("LICENCEALLOWANCE", licenceAllowance);

        setResult(5656, intent);
        finish();
    }

    // Back is ignored, so this activity only closes after setting a result.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the fade-in set in onCreate.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }
}
