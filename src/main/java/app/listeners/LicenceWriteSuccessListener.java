/*
 * Success handler for a licence write that passes control to LicenceCheck.afterLicenceWrite. The
 * failure handler reaches the same call after logging.
 */
package app.listeners;

import com.google.android.gms.tasks.OnSuccessListener;
import com.melsaro.emadanilive.LicenceCheck;

public class LicenceWriteSuccessListener implements OnSuccessListener<Void> {
    public final LicenceCheck licenceCheck;

    public LicenceWriteSuccessListener(LicenceCheck licenceCheck) {
        this.licenceCheck = licenceCheck;
    }

    @Override
    public void onSuccess(Void aVoid) {
        LicenceCheck.afterLicenceWrite(licenceCheck);
    }
}
