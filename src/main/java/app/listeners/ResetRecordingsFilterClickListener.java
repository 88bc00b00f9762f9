/*
 * Dialog button handler that clears the recordings browser's date filter, setting year, month and
 * day to zero and the filter string to empty, and then reapplies the filters.
 */
package app.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.RecordingsBrowser;

public class ResetRecordingsFilterClickListener implements DialogInterface.OnClickListener {
    public final RecordingsBrowser recordingsBrowser;

    public ResetRecordingsFilterClickListener(RecordingsBrowser recordingsBrowser) {
        this.recordingsBrowser = recordingsBrowser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        recordingsBrowser.selectedYear = 0;
        recordingsBrowser.selectedMonth = 0;
        recordingsBrowser.selectedDay = 0;
        recordingsBrowser.dateFilter = "";
        // applyFilters runs only after all four fields are reset, so it never sees a half-cleared
        // date.
        recordingsBrowser.applyFilters();
    }
}
