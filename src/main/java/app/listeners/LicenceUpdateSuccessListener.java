/*
 * Success handler for a licence update that calls LicenceCheck.registerDevice. Its failure
 * counterpart makes the same call after logging.
 */
package app.listeners;

import com.google.android.gms.tasks.OnSuccessListener;
import com.melsaro.emadanilive.LicenceCheck;

public class LicenceUpdateSuccessListener implements OnSuccessListener<Void> {
    public final LicenceCheck licenceCheck;

    public LicenceUpdateSuccessListener(LicenceCheck licenceCheck) {
        this.licenceCheck = licenceCheck;
    }

    @Override
    public void onSuccess(Void aVoid) {
        LicenceCheck.registerDevice(licenceCheck);
    }
}
