package app.common.listeners;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melsaro.emadanilive.ScanAutoplayChannels;

/**
 * Handles a failed status request for the autoplay scan: nothing is played and the service stops.
 */
public class StatusErrorListener implements Response.ErrorListener {
    public final ScanAutoplayChannels controller;

    public StatusErrorListener(ScanAutoplayChannels controller) {
        this.controller = controller;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        controller.stopSelf();
    }
}
