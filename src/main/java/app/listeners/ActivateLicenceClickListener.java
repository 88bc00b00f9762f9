/*
 * Dialog button handler that marks the main activity as activating and launches LicenceCheck for a
 * result, using request code 5656, the code the activity then receives in its result callback.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.melsaro.emadanilive.LicenceCheck;
import com.melsaro.emadanilive.MainActivity;

public class ActivateLicenceClickListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;

    public ActivateLicenceClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set before the launch, so it is already true when the result returns.
        mainActivity.isActivating = true;
        mainActivity.startActivityForResult(new Intent(mainActivity, LicenceCheck.class), 5656);
    }
}
