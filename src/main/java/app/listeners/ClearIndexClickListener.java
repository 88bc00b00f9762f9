/*
 * Dialog button handler that resets the recordings browser's minimum-duration filter to zero and
 * then reapplies all filters.
 */
package app.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.RecordingsBrowser;

public class ClearIndexClickListener implements DialogInterface.OnClickListener {
    public final RecordingsBrowser recordingsBrowser;

    public ClearIndexClickListener(RecordingsBrowser recordingsBrowser) {
        this.recordingsBrowser = recordingsBrowser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The field is set before applyFilters, so the refresh reads the cleared value.
        recordingsBrowser.minimumDurationMinutes = 0;
        recordingsBrowser.applyFilters();
    }
}
