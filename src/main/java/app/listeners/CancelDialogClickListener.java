/*
 * Dialog button handler that cancels its dialog, which also fires any cancel listener set on it.
 * The RecordingsBrowser argument is not stored.
 */
package app.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.RecordingsBrowser;

public class CancelDialogClickListener implements DialogInterface.OnClickListener {
    public CancelDialogClickListener(RecordingsBrowser recordingsBrowser) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
