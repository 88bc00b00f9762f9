package app.common.listeners;

import com.android.volley.Response;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ScanAutoplayChannels;

/**
 * Handles the status list for the autoplay scan. The pending mounts are tried in order (the main
 * masjid first), and the first one the list shows live is played with the description stored at
 * its subscription; the feed's other stream fields are not fetched here, so they are left empty.
 * When no pending mount is live, the service stops.
 */
public class StatusResponseListener implements Response.Listener<String> {
    public final ScanAutoplayChannels controller;

    public StatusResponseListener(ScanAutoplayChannels controller) {
        this.controller = controller;
    }

    @Override
    public void onResponse(String response) {
        String responseString = response.toLowerCase();
        for (String pendingStream : controller.pendingStreams) {
            // With no main masjid set, its empty entry names no mount and is passed over.
            if (pendingStream.isEmpty()) {
                continue;
            }
            // Matched as the player matches it: the status URL of the mount, in quotes, ignoring
            // case.
            String expectedResponseString = "\"" + controller.getString(R.string.eMadaniStreamURLStatusCheck) + pendingStream.toLowerCase() + "\"";
            if (responseString.contains(expectedResponseString)) {
                controller.mountName = pendingStream;
                controller.streamUrl = controller.getString(R.string.eMadaniStreamURL) + pendingStream;
                controller.streamName = controller.settings.getString("desc_emadanilive_autoplay_" + pendingStream, "");
                controller.location = "";
                controller.website = "";
                controller.recordingsUrl = "";
                controller.donateUrl = "";
                controller.donateMessage = "";
                controller.disableSubscription = "";
                controller.ethos = "";
                ScanAutoplayChannels.startPlayback(controller);
                return;
            }
        }
        controller.stopSelf();
    }
}
