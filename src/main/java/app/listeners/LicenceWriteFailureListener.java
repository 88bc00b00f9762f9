/*
 * Failure handler for a Firestore licence write. It logs under FirebaseLicenceCheck and then calls
 * LicenceCheck.afterLicenceWrite, the same next step the success handler takes.
 */
package app.listeners;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.melsaro.emadanilive.LicenceCheck;

public class LicenceWriteFailureListener implements OnFailureListener {
    public final LicenceCheck licenceCheck;

    public LicenceWriteFailureListener(LicenceCheck licenceCheck) {
        this.licenceCheck = licenceCheck;
    }

    @Override
    public void onFailure(Exception e) {
        Log.w("FirebaseLicenceCheck", "Error writing document", e);
        LicenceCheck.afterLicenceWrite(licenceCheck);
    }
}
