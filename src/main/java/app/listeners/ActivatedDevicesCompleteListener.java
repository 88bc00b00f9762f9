package app.listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.melsaro.emadanilive.LicenceCheck;
import com.melsaro.emadanilive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the user's ActivatedDevices document for LicenceCheck. A device already on the
 * DevicesConsumingLicences list is registered again; otherwise it takes a spare licence, or the
 * check ends with the licence count exceeded when every licence is in use.
 */
public class ActivatedDevicesCompleteListener implements OnCompleteListener<DocumentSnapshot> {
    public final LicenceCheck licenceCheck;

    public ActivatedDevicesCompleteListener(LicenceCheck licenceCheck) {
        this.licenceCheck = licenceCheck;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (!task.isSuccessful()) {
            // A failed read is an error, so the stored activation state is left unchanged.
            licenceCheck.statusMessage = licenceCheck.getString(R.string.autoplay_error_getting_licence);
            licenceCheck.hasError = true;
            licenceCheck.finishWithResult();
            return;
        }

        DocumentSnapshot document = task.getResult();
        boolean documentExists = document != null && document.exists();
        // A missing document or field means no licences used yet.
        ArrayList<?> devicesConsumingLicences = documentExists ? (ArrayList<?>) document.get("DevicesConsumingLicences") : null;
        licenceCheck.pendingCount = devicesConsumingLicences != null ? devicesConsumingLicences.size() : 0;

        if (devicesConsumingLicences != null && devicesConsumingLicences.contains(licenceCheck.deviceId)) {
            // Already counted: only its details are written again, keeping FirstActivated.
            licenceCheck.firstActivation = false;
            LicenceCheck.registerDevice(licenceCheck);
        } else if (licenceCheck.pendingCount < licenceCheck.licenceAllowance) {
            if (documentExists) {
                LicenceCheck.consumeLicence(licenceCheck);
            } else {
                // update() needs an existing document, so the first licence creates it.
                Map<String, Object> devices = new HashMap<>();
                devices.put("DevicesConsumingLicences", FieldValue.arrayUnion(licenceCheck.deviceId));
                licenceCheck.firestore.collection("ActivatedDevices").document(licenceCheck.userId).set(devices, SetOptions.merge())
                        .addOnSuccessListener(new LicenceUpdateSuccessListener(licenceCheck))
                        .addOnFailureListener(new LicenceUpdateFailureListener(licenceCheck));
            }
        } else {
            licenceCheck.statusMessage = licenceCheck.getString(R.string.licence_count_exceeded);
            licenceCheck.finishWithResult();
        }
    }
}
