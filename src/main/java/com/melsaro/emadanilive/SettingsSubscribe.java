/*
 * Implements the settings screen that lists the autoplay and notification channels saved in the
 * "Settings" preferences, shows the signed-in account's autoplay licence and device activation
 * state, and offers shortcuts to the battery optimisation and overlay permission system screens.
 * onCreate binds the views, hosts the preference fragment, builds the channel lists and starts a
 * messaging token fetch. onResume re-checks the permission prompts, re-reads the licence from
 * Firestore and registers a listener on the default preferences, which onPause removes. When a
 * licence applies, refreshLicenceStatus stores the user id and then calls checkDeviceActivation,
 * which reads that field. The unsubscribe handlers drop messaging topics, clear the matching
 * preference keys and rebuild the lists after each success.
 */
package com.melsaro.emadanilive;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import es.dmoral.toasty.Toasty;
import app.listeners.TokenFetchListener;
import app.listeners.AutoplayLicenceStatusListener;
import app.listeners.SettingsRefreshListener;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Map;

public class SettingsSubscribe extends AppCompatActivity {

    /**
     * Display texts rebuilt by loadSubscriptions; when no autoplay description keys exist it holds
     * only the no_autoplay_channels placeholder, and the visibility checks test for that
     * placeholder.
     */
    public final ArrayList<String> autoplayChannels = new ArrayList<>();
    /**
     * Same as autoplayChannels but for notification channels, with the no_notification_channels
     * placeholder when none are stored.
     */
    public final ArrayList<String> notificationChannels = new ArrayList<>();
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    public TextView logOutView;
    public TextView logInView;
    public TextView reviewLicenceView;
    public TextView activationStatusView;
    public TextView deviceActivationStatusView;
    public ArrayList<?> pendingItems;
    public TextView deviceIdInfoView;

    /**
     * userId is set by refreshLicenceStatus from the signed-in user and is used as the document id
     * in checkDeviceActivation, so it must be assigned before that call.
     */
    public String userId, statusMessage;
    public int licenceCount;
    /**
     * Filled from the licence document, defaulted to 1.0 when missing, and handed to
     * ReviewLicenceUsage; it stays null until a licence lookup has completed.
     */
    public Double licenceAllowance;

    /**
     * Taken from the licence document and treated as true when the field is absent.
     */
    public Boolean licenceActive;
    /**
     * Holds the "Settings" file with the device ID, login flags and channel subscription keys;
     * defaultPrefs holds the fragment's preferences such as autoplay_popup.
     */
    public SharedPreferences settingsPrefs;
    public SharedPreferences defaultPrefs;
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Picks the reset explanation by DeviceID_Type and appends the device_id_remove text. A
     * missing type reads as "" and takes the else branch.
     */
    public static void updateDeviceIdInfo(SettingsSubscribe activity) {
        SharedPreferences prefs = activity.settingsPrefs;

        String message = "";
        if (prefs.getString("DeviceID_Type", "").equals("SecureAndroidID")) {
            message = activity.getString(R.string.device_id_reset_info_oreo) + " " + activity.getString(R.string.device_id_remove);
        } else {
            message = activity.getString(R.string.device_id_reset_info) + " " + activity.getString(R.string.device_id_remove);
        }

        activity.deviceIdInfoView.setText(message);
    }

    /**
     * Reads the stored DeviceID ("" when absent) and fetches ActivatedDevices/{userId}.
     * AutoplayLicenceStatusListener gets the result on the main thread, together with this
     * activity and the device ID. userId must already be set.
     */
    public static void checkDeviceActivation(SettingsSubscribe activity) {

        String deviceId;
        SharedPreferences prefs = activity.settingsPrefs;
        deviceId = prefs.getString("DeviceID", "");

        Task<DocumentSnapshot> task = activity.firestore.collection("ActivatedDevices").document(activity.userId).get();

        AutoplayLicenceStatusListener firestoreListener = new AutoplayLicenceStatusListener(activity, deviceId);

        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, firestoreListener);


    }

    /**
     * Sizes a ListView to the sum of its row heights plus the dividers between rows, so it is tall
     * enough for every row. Example: three rows of 48 px with a 2 px divider give 144 + 2*2 = 148.
     * Without an adapter the list is left unchanged.
     */
    public static void fitListHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;

        int totalHeight = 0;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View lastView = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convertView, so the adapter may return that
            // same view. Its height is read before the next call can reuse it.
            lastView = listAdapter.getView(i, lastView, listView);
            if (i == 0) {
                lastView.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            lastView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += lastView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();

        int dividerHeight = listView.getDividerHeight();
        // Dividers sit only between rows, so n rows add n-1 divider heights. loadSubscriptions
        // always supplies at least one row, the placeholder.
        layoutParams.height = totalHeight + (dividerHeight * (listAdapter.getCount() - 1));

        listView.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fade-in on entry; onPause plays the matching fade-out.
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_settings_subscribe);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Places the preference fragment in the R.id.settings container.
        ft.replace(R.id.settings, new SettingsFragment(), null);
        ft.commit();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("Settings");
            ab.setDisplayHomeAsUpEnabled(true);
        }

        logOutView = findViewById(R.id.log_out);
        logInView = findViewById(R.id.log_in);
        reviewLicenceView = findViewById(R.id.review_licence);
        activationStatusView = findViewById(R.id.activation_status);
        deviceActivationStatusView = findViewById(R.id.device_activation_status);
        // All account views start hidden. refreshLicenceStatus, called from onResume, decides
        // which ones to show.
        logOutView.setVisibility(View.GONE);
        logInView.setVisibility(View.GONE);
        reviewLicenceView.setVisibility(View.GONE);
        deviceActivationStatusView.setVisibility(View.GONE);

        // settingsPrefs must be assigned before loadSubscriptions and resetDeviceIdInfo below,
        // because both read it.
        settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shows the stored device ID followed by an asterisk. It is empty when no ID has been
        // saved yet.
        String deviceIdText = "Device ID: " + settingsPrefs.getString("DeviceID", "") + "*";
        ((TextView) findViewById(R.id.device_id)).setText(deviceIdText);
        deviceIdInfoView = findViewById(R.id.device_id_info);

        // Re-evaluates the overlay prompt when the autoplay_popup preference is toggled in the
        // fragment. It only fires between onResume and onPause, while it is registered.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if (key.equals("autoplay_popup")) {
                    updateOverlayPermissionVisibility();
                }
            }
        };

        loadSubscriptions();

        // Fetch the messaging token, through the instance id if present, else on the messaging executor
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // The token result goes to TokenFetchListener, which receives this activity.
        Task<String> tokenTask = messaging.getToken();
        tokenTask.addOnCompleteListener(new TokenFetchListener(this));

        // Requires deviceIdInfoView, assigned above.
        resetDeviceIdInfo();


    }

    /**
     * Shows the battery prompt only when at least one list holds a real channel rather than its
     * placeholder, the API level is 23 or higher, and the app is not yet exempt. Example: no
     * autoplay channels but one notification channel, on API 28 and not exempt, makes it visible.
     */
    public final void updateBatteryOptimisationVisibility() {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        RelativeLayout batteryOptimisationLayout = findViewById(R.id.disable_battery_optimisation);
        if ((!autoplayChannels.contains(getString(R.string.no_autoplay_channels)) || !notificationChannels.contains(getString(R.string.no_notification_channels))) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

            batteryOptimisationLayout.setVisibility(View.VISIBLE);
        } else {
            batteryOptimisationLayout.setVisibility(View.GONE);
        }
    }

    public final void updateOverlayPermissionVisibility() {
        boolean showPopup = true;
        RelativeLayout overlayLayout = findViewById(R.id.get_overlay_permission);

        // Re-reads default preferences. autoplay_popup defaults to true when it has never been
        // set.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        showPopup = defaultPrefs.getBoolean("autoplay_popup", true);

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // On low-RAM devices running Android 10 or later the overlay prompt is never shown.
        if (activityManager != null && activityManager.isLowRamDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showPopup = false;
        }

        // Hidden when there are no autoplay channels, the popup is off, the API level is below 23,
        // or the overlay permission is already granted. It is visible only when none of these
        // hold.
        if (autoplayChannels.contains(getString(R.string.no_autoplay_channels)) || !showPopup || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            overlayLayout.setVisibility(View.GONE);
        } else {
            overlayLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Rebuilds both channel lists from settingsPrefs. Clearing them first stops repeated calls,
     * such as one per successful unsubscribe, from duplicating entries.
     */
    public final void loadSubscriptions() {

        autoplayChannels.clear();
        notificationChannels.clear();

        String mainMasjidDesc = settingsPrefs.getString("main_masjid_desc", "");

        // Keys matched here hold channel descriptions. The keys without "desc_" hold the topic
        // names, which the unsubscribe methods use.
        for (Map.Entry<String, ?> entry : settingsPrefs.getAll().entrySet()) {

            if (entry.getKey().contains("desc_emadanilive_autoplay")) { //Get channel descriptions not channel mounts
                String channelDesc = String.valueOf(entry.getValue());

                if (channelDesc.equals(mainMasjidDesc)) {
                    // Marks the main masjid. Example: if description "X" equals main_masjid_desc,
                    // the list shows "X (My Main Masjid)".
                    channelDesc += " (My Main Masjid)";
                }

                autoplayChannels.add(channelDesc);
            } else if (entry.getKey().contains("desc_emadanilive_notification")) { //Get channel descriptions not channel mounts
                String channelDesc = String.valueOf(entry.getValue());
                notificationChannels.add(channelDesc);
            }
        }

        //populate list view
        ArrayAdapter<String> subscribedNotificationTitlesAdapter;
        // An empty list gets one placeholder row in the subscribed_row_none layout, and its cancel
        // button is hidden. The placeholder is what the visibility methods look for.
        if (notificationChannels.isEmpty()) {
            notificationChannels.add(getString(R.string.no_notification_channels));
            findViewById(R.id.cancel_notifications).setVisibility(View.GONE);
            subscribedNotificationTitlesAdapter = new ArrayAdapter<>(this, R.layout.subscribed_row_none, notificationChannels);
        } else {
            findViewById(R.id.cancel_notifications).setVisibility(View.VISIBLE);
            subscribedNotificationTitlesAdapter = new ArrayAdapter<>(this, R.layout.subscribed_row, notificationChannels);
        }

        ListView subscribedNotificationsListView = findViewById(R.id.notifications_list);
        subscribedNotificationsListView.setAdapter(subscribedNotificationTitlesAdapter);

        //Set list view heights
        fitListHeight(subscribedNotificationsListView);

        //populate list view
        ArrayAdapter<String> subscribedAutoplayTitlesAdapter;

        if (autoplayChannels.isEmpty()) {
            autoplayChannels.add(getString(R.string.no_autoplay_channels));
            findViewById(R.id.cancel_autoplay).setVisibility(View.GONE);
            subscribedAutoplayTitlesAdapter = new ArrayAdapter<>(this, R.layout.subscribed_row_none, autoplayChannels);
        } else {
            findViewById(R.id.cancel_autoplay).setVisibility(View.VISIBLE);
            subscribedAutoplayTitlesAdapter = new ArrayAdapter<>(this, R.layout.subscribed_row, autoplayChannels);
        }

        ListView subscribedAutoplayListView = findViewById(R.id.autoplay_list);
        subscribedAutoplayListView.setAdapter(subscribedAutoplayTitlesAdapter);

        //Set list view heights
        fitListHeight(subscribedAutoplayListView);

        // Both prompt checks depend on the lists just rebuilt, so they run after the lists are
        // filled.
        updateOverlayPermissionVisibility();

        updateBatteryOptimisationVisibility();


    }

    /**
     * Same choice as updateDeviceIdInfo but without the device_id_remove suffix.
     */
    public final void resetDeviceIdInfo() {
        SharedPreferences prefs = settingsPrefs;

        if (prefs.getString("DeviceID_Type", "").equals("SecureAndroidID")) {
            deviceIdInfoView.setText(getString(R.string.device_id_reset_info_oreo));
        } else {
            deviceIdInfoView.setText(getString(R.string.device_id_reset_info));
        }
    }

    public void disableBatteryOptimisation(View view) {
        // Below API 23 nothing happens. The prompt that leads here is also hidden on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent batteryOptimisationIntent = new Intent();
            batteryOptimisationIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(batteryOptimisationIntent);
        }
    }

    public void getOverlayPermission(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // Request code 2323 identifies this result in onActivityResult. onResume re-checks
                // the overlay prompt when the user comes back.
                startActivityForResult(permissionIntent, 2323);
            }
        }
    }

    public void logIn(View view) {

        // LicenceCheck replies under request code 5656 with LICENCESTATUS and LICENCEMESSAGE
        // extras.
        Intent logInIntent = new Intent(this, LicenceCheck.class);

        startActivityForResult(logInIntent, 5656);


    }

    public void logOut(View view) {

        final SettingsSubscribe activity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Asks for confirmation first. Only the Yes button signs out.
        builder.setMessage("Are you sure you wish to log out?" + "\n\nAutoplay will stop working if logged out");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                AuthUI authUI = AuthUI.getInstance();

                // Sign-out runs asynchronously and SettingsRefreshListener gets its completion.
                // The preference flags below are written straight away, without waiting for it.
                authUI.signOut(activity)
                        .addOnCompleteListener(new SettingsRefreshListener(activity));
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.putBoolean("AutoplayActivated", false);
                editor.putString("LoggedInStatus", "LoggedOut");
                editor.apply();

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2323) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {

                }
            }

        } else if (requestCode == 5656) {

            // Only a reply that carries an intent is handled. The licence display is refreshed
            // before the toast is chosen.
            if (data != null) {

                refreshLicenceStatus();
                String status = data.getStringExtra("LICENCESTATUS");
                String message = data.getStringExtra("LICENCEMESSAGE");

                Toast msg = null;

                if (status != null && status.equals("Licenced")) {

                    // Success toast; it is shown by the shared show() call at the end.
                    msg = Toasty.success(this, "Status: " + status, Toast.LENGTH_SHORT, true);
                } else { //Not licenced

                    // A failure with a message shows its own toast and returns, so the shared
                    // show() below is skipped.
                    if (message != null) {
                        Toasty.error(this, getString(R.string.autoplay_activation_failure) + " "
                                + message, Toast.LENGTH_LONG, true).show();

                        if (message.equals(getString(R.string.licence_count_exceeded))) {
                            Intent reviewIntent = new Intent(this, ReviewLicenceUsage.class);
                            // refreshLicenceStatus above has only started an asynchronous fetch,
                            // so this passes the allowance from the last completed lookup, which
                            // may be null.
                            reviewIntent.putExtra("AutoplayLicenceAllowance", licenceAllowance);
                            startActivity(reviewIntent);

                        }

                        return;
                    } else {
                        // A failure without a message gets a generic error, shown by the shared
                        // show() below.
                        msg = Toasty.error(this, getString(R.string.autoplay_activate_error),
                                Toast.LENGTH_LONG, true);
                    }

                }

                msg.show();


            }

        }

    }

    /**
     * Resets the device text, hides device activation, then either shows the signed-out state or
     * asynchronously loads LicencedUsers/{uid}. Only a usable licence leads on to
     * checkDeviceActivation.
     */
    public final void refreshLicenceStatus() {

        resetDeviceIdInfo();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        deviceActivationStatusView.setVisibility(View.GONE);
        if (user != null) {
            activationStatusView.setText(getString(R.string.getting_licence_details));


            logOutView.setVisibility(View.VISIBLE);
            userId = user.getUid();
            String userName = user.getDisplayName();

            Task<DocumentSnapshot> task = firestore.collection("LicencedUsers").document(userId).get();

            OnCompleteListener<DocumentSnapshot> listener = new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {
                        DocumentSnapshot result = task.getResult();
                        if (result != null && result.exists()) {
                            // Missing fields come back null and get the defaults below: an
                            // allowance of one device and an active licence.
                            licenceAllowance = result.getDouble("AutoplayLicenceAllowance");
                            licenceActive = result.get("AutoplayLicenceActive", Boolean.class);

                            if (licenceAllowance == null) {
                                licenceAllowance = 1.0;
                            }

                            if (licenceActive == null) {
                                licenceActive = true;
                            }

                            // Example: active with allowance 2.0 gives "2 devices" and 1.0 gives
                            // "1 device". intValue truncates, so 1.5 also reads as 1 device.
                            if (licenceActive && licenceAllowance != 0.0) {

                                int dl = licenceAllowance.intValue();
                                if (dl == 1) {
                                    statusMessage = "Account " + userName + " has an autoplay licence for " + dl + " device.";
                                } else {
                                    statusMessage = "Account " + userName + " has an autoplay licence for " + dl + " devices.";
                                }

                            } else {

                                if (licenceActive) {
                                    reviewLicenceView.setVisibility(View.GONE);
                                    logInView.setVisibility(View.VISIBLE);
                                    logInView.setText(R.string.activate_licence);

                                    statusMessage = "Account " + userName + " has zero autoplay licences assigned. Autoplay will not work.";
                                    activationStatusView.setText(statusMessage);

                                } else {
                                    reviewLicenceView.setVisibility(View.GONE);
                                    logInView.setVisibility(View.VISIBLE);
                                    logInView.setText(R.string.activate_licence);
                                    statusMessage = "Account " + userName + " is not licenced for autoplay. Autoplay will not work.";
                                    activationStatusView.setText(statusMessage);
                                }

                                // Zero or inactive licences stop here, so the review button stays
                                // hidden and device activation is not checked.
                                return;
                            }
                        } else { //Assign default of single autoplay licence to account if not found
                            // A missing document is treated as an active licence for one device.
                            licenceAllowance = 1.0;
                            licenceActive = true;
                            statusMessage = "Account " + userName + " has an autoplay licence for " + 1 + " device.";
                        }

                        // Common path for a usable licence. It shows the review button and checks
                        // this device's activation, which relies on userId set above.
                        activationStatusView.setText(statusMessage);
                        reviewLicenceView.setVisibility(View.VISIBLE);
                        logInView.setVisibility(View.GONE);
                        checkDeviceActivation(SettingsSubscribe.this);

                    } else {
                        // A failed read offers the activate-licence action instead of the review
                        // button.
                        reviewLicenceView.setVisibility(View.GONE);
                        logInView.setVisibility(View.VISIBLE);
                        logInView.setText(R.string.activate_licence);
                        statusMessage = "Error getting licence details for " + userName + ".";
                        activationStatusView.setText(statusMessage);
                    }
                }
            };

            // The listener runs on the main thread because it updates views.
            task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);

        } else {
            // When signed out, only the log-in action is offered.
            logOutView.setVisibility(View.GONE);
            reviewLicenceView.setVisibility(View.GONE);
            logInView.setVisibility(View.VISIBLE);
            logInView.setText(getString(R.string.log_in));
            statusMessage = "Not logged in (Autoplay is disabled)";
            activationStatusView.setText(statusMessage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button simply closes this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.nothing, R.anim.fadeout);

        // Matches the registration in onResume, so the listener is never attached twice.
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return, for example from the system settings screens, so the prompts and
        // licence state reflect changes made there.
        updateOverlayPermissionVisibility();
        updateBatteryOptimisationVisibility();
        refreshLicenceStatus();

        defaultPrefs.registerOnSharedPreferenceChangeListener(prefsListener);

    }

    public void reviewLicence(View view) {
        Intent reviewIntent = new Intent(this, ReviewLicenceUsage.class);
        reviewIntent.putExtra("AutoplayLicenceAllowance", licenceAllowance);
        startActivity(reviewIntent);
    }

    /**
     * For each topic key (containing "emadanilive_autoplay_" but not "desc_") it unsubscribes from
     * the topic of the same name. A success removes the topic key and its "desc_" key, since
     * putString with null removes a key, and then rebuilds the lists. A failure keeps both keys
     * and shows an error.
     */
    public void unSubscribeAllAutoplay(View view) {
        for (Map.Entry<String, ?> entry : settingsPrefs.getAll().entrySet()) {

            if (entry.getKey().contains("emadanilive_autoplay_") && !entry.getKey().contains("desc_")) { //Get channel mounts not channel descriptions
                String channel = entry.getKey();

                FirebaseMessaging.getInstance()
                        .unsubscribeFromTopic(channel)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    String message = "Failed to disable Autoplay (scanning) for " + channel;
                                    Toasty.error(SettingsSubscribe.this, message, Toast.LENGTH_LONG, true).show();
                                } else {
                                    SharedPreferences.Editor editor = settingsPrefs.edit();
                                    editor.putString(channel, null);
                                    editor.putString("desc_" + channel, null);
                                    editor.apply();
                                    loadSubscriptions();
                                }
                            }
                        });
            }
        }

        //Reset main masjid
        SharedPreferences.Editor editor = settingsPrefs.edit();
        // The main masjid is cleared at once, whatever the unsubscribe results turn out to be.
        editor.putString("main_masjid_mount", null);
        editor.putString("main_masjid_desc", null);
        editor.apply();
    }

    /**
     * Same flow as unSubscribeAllAutoplay for notification topics. The main masjid entries are
     * left as they are.
     */
    public void unSubscribeAllNotifications(View view) {

        for (Map.Entry<String, ?> entry : settingsPrefs.getAll().entrySet()) {

            if (entry.getKey().contains("emadanilive_notification_") && !entry.getKey().contains("desc_")) { //Get channel mounts not channel descriptions
                String channel = entry.getKey();

                FirebaseMessaging.getInstance()
                        .unsubscribeFromTopic(channel)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    String message = "Failed to disable live notifications for " + channel;
                                    Toasty.error(SettingsSubscribe.this, message, Toast.LENGTH_LONG, true).show();
                                } else {
                                    SharedPreferences.Editor editor = settingsPrefs.edit();
                                    editor.putString(channel, null);
                                    editor.putString("desc_" + channel, null);
                                    editor.apply();
                                    loadSubscriptions();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows the preference screen from subscribe_settings_preferences. Its values go to the
     * default preferences, which is why prefsListener watches defaultPrefs.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.subscribe_settings_preferences, rootKey);
        }
    }

}
