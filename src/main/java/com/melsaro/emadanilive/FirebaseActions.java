/*
 * Subscribes or unsubscribes the device from one Firebase Cloud Messaging topic, using the TOPIC,
 * SUBSCRIBE and STREAMDDESC extras of the launching intent. It records the outcome in the
 * "Settings" preferences and then closes. onCreate first checks for an active network. Subscribing
 * to an autoplay topic then goes through LicenceCheck and resumes in onActivityResult; other cases
 * call toggleSubscription directly. The messaging calls complete asynchronously, so preference
 * writes, toasts and the final navigation all happen inside their completion listeners. Topics
 * containing "emadanilive_autoplay_" or "emadanilive_notification_" choose the message wording,
 * and only autoplay topics lead on to SettingsSubscribe or a Main Masjid prompt.
 */
package com.melsaro.emadanilive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.listeners.NegativeClickListener;
import app.listeners.PositiveClickListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import es.dmoral.toasty.Toasty;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseActions extends AppCompatActivity {

    /**
     * These fields are set in onCreate from the intent and read later by the completion callbacks,
     * which run after onCreate has returned.
     */
    public String streamDescription;
    public String subscribeAction;
    public String topic;
    public SharedPreferences prefs;
    /**
     * Default for the licence allowance when the licence result carries none.
     */
    public static final int NOT_SET = 0;

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }

    public final void toggleSubscription () {

        // The mount / description shown in the messages
        String shortName = "";
        // The short name is the text before the first comma of the description, e.g. "Masjid A,
        // Town B" gives "Masjid A". Without a description the raw topic is used instead.
        if (streamDescription != null) {
            String[] descriptionParts = streamDescription.split(",",2);
            shortName = descriptionParts[0];
        } else {
             shortName = topic;
        }

        // Defaults
        String toastSuccessText = "";
        // Both texts stay empty when the topic contains neither known prefix, so the toasts then
        // show no words.
        String toastFailureText = "";

        // Subscribe the user to the topic
        if (subscribeAction != null && topic != null && subscribeAction.equals("Subscribe")) {

            // Reached only for the exact action "Subscribe" with a non-null topic. Any other
            // action, or a null topic, makes the method do nothing at all.
            if (topic.contains("emadanilive_autoplay_")) {
                toastSuccessText = "Autoplay (scanning) enabled for " + shortName;
                toastFailureText = "Failed to enable autoplay (scanning) for " + shortName;
            } else if (topic.contains("emadanilive_notification_")) {
                toastSuccessText = "Live notifications enabled for " + shortName;
                toastFailureText = "Failed to enable live notifications for " + shortName;
            }
            // Final copies, so the anonymous listener can capture the texts chosen above.
            final String successText = toastSuccessText;
            final String failureText = toastFailureText;
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // On failure nothing is stored, and the activity leaves at once
                            // through openSettingsAndFinish.
                            if (!task.isSuccessful()) {
                                // Failure
                                Toasty.error(FirebaseActions.this, failureText, Toast.LENGTH_SHORT, true).show();
                                openSettingsAndFinish();
                                return;
                            }
                            // Success
                            SharedPreferences.Editor prefEdit = prefs.edit();
                            // The topic itself is the key, so each subscription gets its own
                            // "Subscribed" marker plus a "desc_"-prefixed copy of its description.
                            prefEdit.putString(topic, "Subscribed");
                            prefEdit.putString("desc_" + topic, streamDescription);
                            // apply updates the in-memory values at once and writes them to disk
                            // in the background, so later reads through prefs already see them.
                            prefEdit.apply();

                            Toasty.success(FirebaseActions.this, successText, Toast.LENGTH_SHORT, true).show();
                                    // Alert dialog to confirm if this is the main mosque
                            if (topic.contains("emadanilive_autoplay_")) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(FirebaseActions.this);
                                // The prompt wording depends on whether a Main Masjid description
                                // is already stored; the empty default means none is.
                                String storedMainMount = prefs.getString("main_masjid_desc", "");
                                String promptMessage = "";

                                if (storedMainMount.isEmpty()) {
                                    promptMessage = "Would you like to set <b>" + streamDescription + "</b> as your Main Masjid?" +
                                            "<br><br>The Main Masjid will autoplay even if another autoplay Masjid is playing." +
                                            "<br><br>Only one Masjid can be set as your Main Masjid." ;
                                } else {
                                    promptMessage = "Would you like to set <b>" + streamDescription + "</b> as your Main Masjid?" +
                                            "<br><br>This will replace <b>" + storedMainMount + "</b> as your Main Masjid." +
                                            "<br><br>The Main Masjid will autoplay even if another autoplay Masjid is playing.";
                                }
                                alertDialog.setMessage(HtmlCompat.fromHtml(promptMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
                                // The dialog cannot be cancelled, so it closes only through Yes or
                                // No, whose listeners receive this activity. This branch does not
                                // call finish itself.
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton("Yes", new PositiveClickListener(FirebaseActions.this ));
                                alertDialog.setNegativeButton("No", new NegativeClickListener(FirebaseActions.this ));
                                alertDialog.show();
                            } else {
                                openSettingsAndFinish();
                            }
                        }
                    });
        // Unsubscribe the user from the topic
        } else if (subscribeAction != null && topic != null && subscribeAction.equals("Unsubscribe")) {

            // Unsubscribing uses the same prefix rules as subscribing, with "disabled" wording.
            if (topic.contains("emadanilive_autoplay_")) {
                toastSuccessText = "Autoplay (scanning) disabled for " + shortName;
                toastFailureText = "Failed to disable autoplay (scanning) for " + shortName;
            } else if (topic.contains("emadanilive_notification_")) {
                toastSuccessText = "Live notifications disabled for " + shortName;
                toastFailureText = "Failed to disable live notifications for " + shortName;
            }
            final String successText = toastSuccessText;
            final String failureText = toastFailureText;

            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Success
                                String storedMasjidMount = topic.replace("emadanilive_autoplay_","");
                                String storedMainMount = prefs.getString("main_masjid_mount", "");

                                SharedPreferences.Editor prefEdit = prefs.edit();
                                // Putting null removes the key, clearing both the marker and the
                                // stored description.
                                prefEdit.putString(topic, null);
                                prefEdit.putString("desc_" + topic, null);

                                // Clear the main mosque entry if it has been unsubscribed
                                if (storedMasjidMount.equals(storedMainMount) && topic.contains("emadanilive_autoplay_")) {
                                    prefEdit.putString("main_masjid_mount", null);
                                    prefEdit.putString("main_masjid_desc", null);
                                }
                                prefEdit.apply();
                                Toasty.info(FirebaseActions.this, successText, Toast.LENGTH_SHORT,true).show();
                            } else {
                                // Failure
                                Toasty.error(FirebaseActions.this, failureText, Toast.LENGTH_SHORT,true).show();
                            }
                            // Runs after both success and failure, unlike the subscribe listener,
                            // which may show a dialog instead.
                            openSettingsAndFinish();
                        }
                    });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_firebase_actions);

        // Get the passed parameter
        Intent intent = getIntent();
        // A missing extra gives null. toggleSubscription then does nothing unless both SUBSCRIBE
        // and TOPIC are present.
        streamDescription = intent.getStringExtra("STREAMDDESC");
        subscribeAction = intent.getStringExtra("SUBSCRIBE");
        topic = intent.getStringExtra("TOPIC");
        // Private preferences shared with the callbacks. Their keys are topic names, "desc_" plus
        // a topic, and the main_masjid entries.
        prefs = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Boolean networkAvailable = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // On Q and newer the check reads the active network's capabilities; older releases use
            // the NetworkInfo API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network activeNetwork = cm.getActiveNetwork();
                // Check to see if we have an active network connection
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                // Counts as online when the active network uses any of these five transports. A
                // null capabilities result is treated as offline.
                if (networkCapabilities != null &&
                        (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                    networkAvailable = true;
                } else {
                    Log.i("update_status", "Network is available : FALSE ");
                }
            } else {

                // Any exception here is logged and treated as no network.
                try {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        Log.i("update_status", "Network is available : true");
                        networkAvailable = true;
                    } else {
                        Log.i("update_status", "Network is available : FALSE ");
                    }
                } catch (Exception e) {
                    Log.i("update_status", "" + e.getMessage());
                    Log.i("update_status", "Network is available : FALSE ");
                }

            }
        } else {
            Log.i("update_status", "Network is available : FALSE ");
        }


        if (networkAvailable == true) {
            // If we are an autoplay topic then make sure we open the licence checker
            if (subscribeAction != null && topic != null && subscribeAction.equals("Subscribe") && topic.contains("emadanilive_autoplay_")) {
                Intent licenceCheckIntent = new Intent(this, LicenceCheck.class);
                startActivityForResult(licenceCheckIntent, 5656);
            } else {
                toggleSubscription();
            }
        } else {
            Toasty.error(this, "An internet connection is required to enable autoplay or notifications.", Toast.LENGTH_LONG,true).show();
            // Without a network the activity closes straight away, before any subscription change
            // is made.
            finish();
        }

    }

    /**
     * Ends the flow, first opening SettingsSubscribe for autoplay topics. topic must be non-null
     * here, and each caller in this class is reached only after topic has been checked.
     */
    public final void openSettingsAndFinish () {
        // Open the subscription settings page if this was an autoplay subscription
        if (topic.contains("emadanilive_autoplay_")) {
            Intent mosqueSettings = new Intent(this, SettingsSubscribe.class);
            startActivity(mosqueSettings);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data is ignored, and this activity then stays open.
        if (requestCode == 5656 && data != null) {

            String licenceStatus = data.getStringExtra("LICENCESTATUS");
            String licenceMessage = data.getStringExtra("LICENCEMESSAGE");
            // The primitive double is boxed here, and NOT_SET, 0, is used when the extra is
            // absent.
            Double autoPlayAllowance = data.getDoubleExtra("LICENCEALLOWANCE", NOT_SET);

            // Only the exact status "Licenced" continues to the subscribe step.
            if (licenceStatus != null && licenceStatus.equals("Licenced")) {
                // Licence valid
                toggleSubscription();
            } else {
                // Invalid or no licence

                if (licenceMessage != null) {
                    // Invalid licence with result message
                    Toasty.error(this, getString(R.string.autoplay_activation_failure) + " " + licenceMessage, Toast.LENGTH_LONG, true).show();

                    // A message equal to the licence_count_exceeded string opens
                    // ReviewLicenceUsage with the allowance and skips the settings page. Any other
                    // message ends through openSettingsAndFinish.
                    if (licenceMessage.equals(getString(R.string.licence_count_exceeded))) {
                        // They have exceeded their applicable licences so open up the review page
                        Intent overLicencedIntent = new Intent(this, ReviewLicenceUsage.class);
                        overLicencedIntent.putExtra("AutoplayLicenceAllowance", autoPlayAllowance);
                        startActivity(overLicencedIntent);
                        finish();
                    } else {
                        openSettingsAndFinish();
                    }
                } else {
                    // Invalid licence with no message
                    Toasty.error(this, getString(R.string.autoplay_activate_error), Toast.LENGTH_LONG, true).show();
                    openSettingsAndFinish();
                }
            }
        }
    }


}
