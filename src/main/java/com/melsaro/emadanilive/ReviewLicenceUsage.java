/*
 * Shows how many autoplay licences the signed-in user has used, whether this device holds one, and
 * the devices holding them, so that one can be released. On each resume, loadDeviceStatus reads
 * the user's ActivatedDevices document from Firestore, writes an HTML status message, sets
 * canActivate and allLicencesUsed, and rebuilds deviceRows. It builds either one placeholder row
 * or starts one detail lookup per device. populateDeviceList binds those rows to the list, sizes
 * the list to fit them, and offers a delete confirmation when a row is tapped. logIn starts
 * LicenceCheck only while canActivate is set, and onActivityResult either moves on to
 * SettingsSubscribe or reloads the status.
 */
package com.melsaro.emadanilive;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseUser;
import app.common.listeners.DeviceDetailsListener;
import app.common.listeners.ConfirmDeleteListener;
import app.common.listeners.CancelDeleteListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewLicenceUsage extends AppCompatActivity {
    /**
     * One map per list row, keyed Listing, DeviceModel and DeviceID; only Listing is shown, and
     * the other two feed the delete dialog.
     */
    public final ArrayList<HashMap<String, String>> deviceRows = new ArrayList<>();
    public final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    public String userId;
    /**
     * True only when this device is not listed and licences remain; logIn does nothing while it is
     * false.
     */
    public boolean canActivate = false;
    public boolean allLicencesUsed = false;
    public ProgressBar progressBar;
    public int licencesUsed;
    /**
     * Device IDs read from the Firestore array; while it is empty, taps on list rows are ignored.
     */
    public ArrayList<?> devicesConsumingLicences = new ArrayList<>();
    public String deviceId;
    /**
     * Set from the launching intent in onCreate and replaced by each licence check result; it is 0
     * when the extra is absent.
     */
    public Double licenceAllowance;
    public SharedPreferences settings;

    /**
     * Resets canActivate at once, so a true value from an earlier load cannot start activation
     * while the new read is still running.
     */
    public final void loadDeviceStatus() {

        canActivate = false;

        deviceId = settings.getString("DeviceID","");

        // Truncated copy used only in messages, e.g. 3.0 becomes 3; the comparisons below use the
        // Double itself.
        final int allowance = licenceAllowance.intValue();

        final TextView informationBox = findViewById(R.id.InformationBox);

        Task<DocumentSnapshot> devicesActive = firestore.collection("ActivatedDevices")
                .document(userId)
                .get();

        OnCompleteListener<DocumentSnapshot> onCompleteListener = new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {

                DocumentSnapshot document = null;
                // The result is read only after a successful task, so a failed read leaves
                // document null and takes the else branch.
                if (task.isSuccessful()) document = task.getResult();

                if (task.isSuccessful() && document != null && document.exists()) {

                    // A document without this field gives null, which is replaced below by an
                    // empty list so size and isEmpty can be called later.
                    devicesConsumingLicences = (ArrayList<?>) document.get("DevicesConsumingLicences");
                    final String devModel = Build.MODEL;

                    if (devicesConsumingLicences != null) {
                        licencesUsed = devicesConsumingLicences.size();
                    } else {
                        licencesUsed = 0;
                        devicesConsumingLicences = new ArrayList<>();
                    }

                    String messageToDisplay;
                    if (devicesConsumingLicences != null && devicesConsumingLicences.contains(deviceId)) {

                        // The int count is compared with the unboxed Double; for example, 3 used
                        // of an allowance of 3.0 with this device listed adds the note about
                        // buying more.
                        if (licencesUsed >= licenceAllowance) {

                            messageToDisplay = "This device is activated for autoplay. You have used " +
                                    licencesUsed + " of " + allowance +
                                    " autoplay licences. Additional licences can be purchased from www.licence-shop.example." +
                                    "<br><br>This Device: " + devModel + "<br>DeviceID: " + deviceId;

                        } else {

                            messageToDisplay = "This device is activated for autoplay. You have used " +
                                    licencesUsed + " of " + allowance +
                                    " autoplay licences.<br><br>This Device: " + devModel + "<br>DeviceID: " + deviceId;
                        }

                    } else {
                        // Example: 3 of 3 used and this device not listed, so activation is
                        // refused and allLicencesUsed is set.
                        if (licencesUsed >= licenceAllowance) {

                            messageToDisplay = "THIS DEVICE IS NOT ACTIVATED FOR AUTOPLAY. " +
                                    "You are already using all " + allowance +
                                    " allocated autoplay licences.<br><br>You will need to remove one " +
                                    "of the licences listed below or purchase another licence from www.licence-shop.example" +
                                    "<br><br>This Device: " + devModel +
                                    "<br>DeviceID: " + deviceId;

                            allLicencesUsed = true;

                        } else {
                            // Example: 1 of 3 used, so the message offers activation and
                            // canActivate lets logIn launch LicenceCheck.
                            messageToDisplay = "THIS DEVICE IS NOT ACTIVATED FOR AUTOPLAY." +
                                    "<br><br><u>Click here to activate</u> using a spare licence." +
                                    "<br><br>You have used " + licencesUsed + " of " + allowance +
                                    " autoplay licences.<br><br>This Device: " + devModel +
                                    "<br>DeviceID: " + deviceId;

                            canActivate = true;
                        }
                    }

                    messageToDisplay = messageToDisplay + "<br><br>" + getString(R.string.information_box);

                    // Legacy mode turns the <br> and <u> tags into line breaks and underlining in
                    // the TextView.
                    CharSequence text = HtmlCompat.fromHtml(messageToDisplay, HtmlCompat.FROM_HTML_MODE_LEGACY);
                    informationBox.setText(text);
                    informationBox.setVisibility(View.VISIBLE);

                } else {
                    // A failed read or missing document shows only the standard text, and the list
                    // is emptied so the placeholder row is shown below.
                    informationBox.setText(getString(R.string.information_box));
                    devicesConsumingLicences.clear();
                }

                // Cleared before rebuilding, because this runs again on every resume and after a
                // failed activation; otherwise rows would pile up.
                // The list lets go of its adapter first, as the rows come back one by one.
                ((ListView) findViewById(R.id.device_list)).setAdapter(null);
                deviceRows.clear();

                // The placeholder row repeats the same text under every key; taps on it do nothing
                // because devicesConsumingLicences is empty.
                if (devicesConsumingLicences.isEmpty()) {

                    HashMap<String, String> dataRow = new HashMap<>();
                    dataRow.put("Listing", "No devices are activated");
                    dataRow.put("DeviceModel", "No devices are activated");
                    dataRow.put("DeviceID", "No devices are activated");
                    deviceRows.add(dataRow);
                    populateDeviceList();

                } else {

                    // Starts one Firestore read per device ID from the DeviceDetails
                    // subcollection, keyed by that ID. Each read gets its own row map and a
                    // DeviceDetailsListener, and the results may finish in any order.
                    for (int i = 0; i < devicesConsumingLicences.size(); i++) {

                        final HashMap<String, String> dataLine = new HashMap<>();
                        final String deviceIdToDisplay = String.valueOf(devicesConsumingLicences.get(i));

                        Task<DocumentSnapshot> getDetails = firestore.collection("ActivatedDevices")
                                .document(userId)
                                .collection("DeviceDetails")
                                .document(String.valueOf(devicesConsumingLicences.get(i)))
                                .get();

                        DeviceDetailsListener deviceDetailsListener = new DeviceDetailsListener(ReviewLicenceUsage.this,deviceIdToDisplay,dataLine);
                        getDetails.addOnCompleteListener(TaskExecutors.MAIN_THREAD, deviceDetailsListener);
                    }
                }
            }
        };

        // The callback runs on the main thread, so it can update views and the shared fields
        // directly.
        devicesActive.addOnCompleteListener(TaskExecutors.MAIN_THREAD, onCompleteListener);
    }

    /**
     * Shows only the Listing value of each row in device_row, fixes the list height to the total
     * height of its rows, hides the progress bar and installs the tap handler.
     */
    public final void populateDeviceList () {
        ListView lv = findViewById(R.id.device_list);

        ListAdapter adapter = new SimpleAdapter(this, deviceRows,
                R.layout.device_row, new String[] {"Listing"}, new int[] {R.id.device});
        lv.setAdapter(adapter);

        ListAdapter listAdapter = lv.getAdapter();
        if (listAdapter != null) {

            int totalHeight = 0;
            // The row width is taken from the list's current width; with UNSPECIFIED mode, rows
            // are measured without a width limit.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View listItem = null;

            for (int i = 0; i < listAdapter.getCount(); i++) {
                // One view is reused as convertView for every row, so each row is measured in turn
                // rather than each being built anew.
                listItem = listAdapter.getView(i, listItem, lv);

                // The first view gets layout params so that measure has some to read; later rows
                // reuse the same view.
                if (i==0) { listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT)); }

                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = lv.getLayoutParams();

            int dividerHeight = lv.getDividerHeight();
            // Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
            params.height = totalHeight + (dividerHeight * (listAdapter.getCount() -1));    //adjust to current rows plus dividers

            lv.setLayoutParams(params);
        }

        progressBar.setVisibility(View.GONE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                if (! devicesConsumingLicences.isEmpty()) {
                    // The position indexes deviceRows directly, so the adapter order must stay the
                    // same as the list order.
                    HashMap<String, String> map = deviceRows.get(position);
                    final String deviceIdToBeRemoved = map.get("DeviceID");
                    final String deviceModel = map.get("DeviceModel");

                    AlertDialog.Builder alert = new AlertDialog.Builder(ReviewLicenceUsage.this);

                    alert.setTitle("Device: " + deviceModel);
                    alert.setMessage(getString(R.string.confirm_delete_licence));

                    // The confirm listener receives the activity and the row's DeviceID, and the
                    // dialog title shows the row's model.
                    alert.setPositiveButton("Yes", new ConfirmDeleteListener(ReviewLicenceUsage.this,deviceIdToBeRemoved));

                    alert.setNegativeButton("Cancel", new CancelDeleteListener(ReviewLicenceUsage.this));
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // Status is reloaded every time the screen returns to the foreground; with no signed-in
        // user, nothing loads and only a toast appears.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            userId=user.getUid();
            loadDeviceStatus();
        } else {
            Toast.makeText(ReviewLicenceUsage.this,"You must be logged in to view or amend licences", Toast.LENGTH_LONG).show();
        }
    }

    public void logIn (@SuppressWarnings("unused") View v) {
        if (canActivate) {
            Intent i = new Intent(this, LicenceCheck.class);
            // The request code must match the one checked in onActivityResult.
            startActivityForResult(i, 5656);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 5656 && data != null) {
            String licenceCheckOutcome = data.getStringExtra("LICENCESTATUS");
            String licenceCheckMessage = data.getStringExtra("LICENCEMESSAGE");
            // The new allowance, or 0.0 if the extra is missing, is used by the reload on the
            // failure path.
            licenceAllowance = data.getDoubleExtra("LICENCEALLOWANCE",0.0);

            // Only the exact status "Licenced" counts as success; this screen then opens
            // SettingsSubscribe and closes itself.
            if (licenceCheckOutcome != null && licenceCheckOutcome.equals("Licenced")) {
                Toasty.success(ReviewLicenceUsage.this, "Status: " + licenceCheckOutcome, Toast.LENGTH_SHORT, true).show();
                Intent intent = new Intent(ReviewLicenceUsage.this, SettingsSubscribe.class);
                startActivity(intent);
                finish();
            } else {
                String failureMessage;
                if (licenceCheckMessage != null) {
                    failureMessage = getString(R.string.autoplay_activation_failure) + " " + licenceCheckMessage;
                } else {
                    failureMessage = getString(R.string.autoplay_activate_error);
                }
                Toasty.error(ReviewLicenceUsage.this, failureMessage, Toast.LENGTH_LONG, true).show();
                // Reloads so that the message, flags and list match the stored state after a
                // failed activation.
                loadDeviceStatus();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_review_licence_usage);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle(getString(R.string.review_licence_usage));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar);

        Intent intent = getIntent();
        licenceAllowance = intent.getDoubleExtra("AutoplayLicenceAllowance",0);

        // The same "Settings" file is read for DeviceID in loadDeviceStatus.
        settings = this.getSharedPreferences("Settings", MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish ();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the fade-in in onCreate, so the screen fades out on leaving.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }
}
