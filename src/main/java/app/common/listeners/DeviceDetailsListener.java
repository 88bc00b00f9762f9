package app.common.listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.melsaro.emadanilive.ReviewLicenceUsage;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Fills one row of the licence usage list from a device's DeviceDetails document: "Listing" is the
 * text shown, "DeviceModel" and "DeviceID" are read by the list's click handler. A failed read or a
 * missing document still gives a row, with the device ID only.
 */
public class DeviceDetailsListener implements OnCompleteListener<DocumentSnapshot> {
    public final ReviewLicenceUsage review;
    public final String deviceId;
    public final HashMap<String, String> dataLine;

    public DeviceDetailsListener(ReviewLicenceUsage review, String deviceId, HashMap<String, String> dataLine) {
        this.review = review;
        this.deviceId = deviceId;
        this.dataLine = dataLine;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        // A load started again before this one finished reads the same devices; one row each.
        for (HashMap<String, String> row : review.deviceRows) {
            if (deviceId.equals(row.get("DeviceID"))) return;
        }

        String listing;
        String deviceModel = deviceId;
        DocumentSnapshot document = task.isSuccessful() ? task.getResult() : null;
        if (document != null && document.exists()) {
            deviceModel = document.get("DeviceManufacturer", String.class) + " " + document.get("DeviceModel", String.class);
            listing = deviceModel + " (Android " + document.get("AndroidVersion", String.class) + ")";
            Date lastActivated = document.getDate("LastActivated");
            if (lastActivated != null) {
                listing += "\nLast activated: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastActivated);
            }
            listing += "\nDeviceID: " + deviceId;
        } else {
            listing = "DeviceID: " + deviceId + "\n(No device details)";
        }
        if (deviceId.equals(review.deviceId)) {
            listing += "\n(This Device)";
        }

        dataLine.put("Listing", listing);
        dataLine.put("DeviceModel", deviceModel);
        dataLine.put("DeviceID", deviceId);
        review.deviceRows.add(dataLine);

        // The list is shown once every listed device has its row.
        if (review.deviceRows.size() >= review.devicesConsumingLicences.size()) {
            review.populateDeviceList();
        }
    }
}
