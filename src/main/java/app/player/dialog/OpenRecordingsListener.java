/*
 * Click handler that opens the RecordingsBrowser activity for the current stream.
 */
package app.player.dialog;

import android.content.Intent;
import android.view.View;

import com.melsaro.emadanilive.RecordingsBrowser;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class OpenRecordingsListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public OpenRecordingsListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent recordingsIntent = new Intent(fragment.getActivity(), RecordingsBrowser.class);
        // Here "STREAMDDESC" carries the short stream name, while the subscribe intents use the
        // full name. Both this field and mountName are read at click time.
        recordingsIntent.putExtra("STREAMDDESC", fragment.streamShortName);
        recordingsIntent.putExtra("MOUNTNAME", fragment.mountName);
        fragment.startActivity(recordingsIntent);
    }
}
