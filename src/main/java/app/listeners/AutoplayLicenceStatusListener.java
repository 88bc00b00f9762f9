/*
 * Reads the DevicesConsumingLicences list from a fetched Firestore licence document and writes the
 * outcome into the settings screen's shared fields and views. The list goes into
 * settings.pendingItems and its size into settings.licenceCount. That count is compared with
 * settings.licenceAllowance, and whether deviceId is in the list picks an activated or
 * not-activated message. Each case that does not report this device as activated also shows the
 * log-in view with the activate-licence text, and so does a failed fetch.
 */
package app.listeners;

import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.SettingsSubscribe;

import java.util.ArrayList;

public class AutoplayLicenceStatusListener implements OnCompleteListener<DocumentSnapshot> {
    public final String deviceId;
    public final SettingsSubscribe settings;

    public AutoplayLicenceStatusListener(SettingsSubscribe settings, String deviceId) {
        this.settings = settings;
        this.deviceId = deviceId;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            DocumentSnapshot document = task.getResult();
            if (document != null && document.exists()) {
                // The raw cast takes whatever list Firestore returns. A missing field gives null,
                // which the next check turns into a count of zero.
                settings.pendingItems = (ArrayList) document.get("DevicesConsumingLicences");
                if (settings.pendingItems != null) {
                    settings.licenceCount = settings.pendingItems.size();
                } else {
                    settings.licenceCount = 0;
                }
                // The device counts as activated only when its id is in the list. A null list
                // falls to the not-activated branch.
                if (settings.pendingItems != null && settings.pendingItems.contains(deviceId)) {
                    // At or over the allowance, updateDeviceIdInfo runs before the message. For
                    // example, an allowance of 2 with ids [a, b] and device a lands here.
                    if (settings.licenceCount >= settings.licenceAllowance) {
                        SettingsSubscribe.updateDeviceIdInfo(settings);
                        settings.deviceActivationStatusView.setText("This device is activated. You are using all allocated autoplay licences.");
                        settings.deviceActivationStatusView.setVisibility(View.VISIBLE);
                    } else {
                        // The singular wording is used only for exactly one licence; zero or
                        // several use the plural.
                        if (settings.licenceCount == 1) {
                            settings.deviceActivationStatusView.setText("This device is activated. You have used " + settings.licenceCount + " autoplay licence.");
                        } else {
                            settings.deviceActivationStatusView.setText("This device is activated. You have used " + settings.licenceCount + " autoplay licences.");
                        }
                        settings.deviceActivationStatusView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An allowance of 2 with ids [a, b] and device c lands here, and the activate
                    // option is still shown.
                    if (settings.licenceCount >= settings.licenceAllowance) {
                        SettingsSubscribe.updateDeviceIdInfo(settings);
                        settings.deviceActivationStatusView.setText("This device is NOT activated. You are already using all allocated autoplay licences.");
                        settings.deviceActivationStatusView.setVisibility(View.VISIBLE);
                        settings.logInView.setVisibility(View.VISIBLE);
                        settings.logInView.setText(R.string.activate_licence);
                    } else {
                        if (settings.licenceCount == 1) {
                            settings.deviceActivationStatusView.setText("This device is NOT activated. You have used " + settings.licenceCount + " autoplay licence.");
                        } else {
                            settings.deviceActivationStatusView.setText("This device is NOT activated. You have used " + settings.licenceCount + " autoplay licences.");
                        }
                        settings.deviceActivationStatusView.setVisibility(View.VISIBLE);
                        settings.logInView.setVisibility(View.VISIBLE);
                        settings.logInView.setText(R.string.activate_licence);
                    }
                }
            } else {
                // If the document is null or missing, pendingItems and licenceCount keep whatever
                // values they held before.
                settings.deviceActivationStatusView.setText("No licences have been used. This device does not have an autoplay licence assigned.");
                settings.deviceActivationStatusView.setVisibility(View.VISIBLE);
                settings.logInView.setVisibility(View.VISIBLE);
                settings.logInView.setText(R.string.activate_licence);
            }
        } else {
            // A failed task also leaves the count fields untouched and only reports the error.
            settings.deviceActivationStatusView.setText("Error getting autoplay licence details for this device.");
            settings.deviceActivationStatusView.setVisibility(View.VISIBLE);
            settings.logInView.setVisibility(View.VISIBLE);
            settings.logInView.setText(R.string.activate_licence);
        }
    }
}
