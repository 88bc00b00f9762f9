package app.listeners;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.melsaro.emadanilive.RecordingsBrowser;

public class PickerValueClickListener implements DialogInterface.OnClickListener {
    public final RecordingsBrowser recordingsBrowser;
    public final NumberPicker picker;

    public PickerValueClickListener(RecordingsBrowser recordingsBrowser, NumberPicker picker) {
        this.recordingsBrowser = recordingsBrowser;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The picker's current value is stored as whole minutes before applyFilters is
        // called. Picking the same value again still triggers a refresh.
        recordingsBrowser.minimumDurationMinutes = picker.getValue();
        recordingsBrowser.applyFilters();
    }
}
