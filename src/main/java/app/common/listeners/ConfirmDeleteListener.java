/*
 * Serves both steps of one removal. As the dialog's click listener it sends the Firestore update,
 * then listens for that update's result, so the device ID carries across. The result arrives on
 * the main thread, where the toast and the reload are made.
 */
package app.common.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.FieldValue;
import com.melsaro.emadanilive.ReviewLicenceUsage;

import es.dmoral.toasty.Toasty;

/**
 * Yes button of the remove-licence dialog. Takes the device off the user's
 * DevicesConsumingLicences list (its DeviceDetails document stays), then reloads the screen.
 */
public class ConfirmDeleteListener implements DialogInterface.OnClickListener, OnCompleteListener<Void> {
    public final ReviewLicenceUsage review;
    public final String deviceIdToBeRemoved;

    public ConfirmDeleteListener(ReviewLicenceUsage review, String deviceIdToBeRemoved) {
        this.review = review;
        this.deviceIdToBeRemoved = deviceIdToBeRemoved;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // arrayRemove drops every copy of the ID and changes nothing if it is absent; update()
        // fails when the document does not exist.
        review.firestore.collection("ActivatedDevices").document(review.userId)
                .update("DevicesConsumingLicences", FieldValue.arrayRemove(deviceIdToBeRemoved))
                .addOnCompleteListener(TaskExecutors.MAIN_THREAD, this);
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            Toasty.error(review, "Failed to remove the licence from device " + deviceIdToBeRemoved, Toast.LENGTH_LONG, true).show();
        }
        // Reloaded on failure too, so the list matches what the server holds.
        review.loadDeviceStatus();
    }
}
