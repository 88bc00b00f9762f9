package app.common.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.ReviewLicenceUsage;

/**
 * Cancel button of the remove-licence dialog. It only closes the dialog; the activity passed to the
 * constructor is not kept.
 */
public class CancelDeleteListener implements DialogInterface.OnClickListener {

    public CancelDeleteListener(ReviewLicenceUsage review) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
