/*
 * Failure handler for a Firestore licence update. It logs the error under FirebaseLicenceCheck and
 * then still calls LicenceCheck.registerDevice, so registration goes ahead after either outcome.
 */
package app.listeners;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.melsaro.emadanilive.LicenceCheck;

public class LicenceUpdateFailureListener implements OnFailureListener {
    public final LicenceCheck licenceCheck;

    public LicenceUpdateFailureListener(LicenceCheck licenceCheck) {
        this.licenceCheck = licenceCheck;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("FirebaseLicenceCheck", "Error updating document", e);
        LicenceCheck.registerDevice(licenceCheck);
    }
}
