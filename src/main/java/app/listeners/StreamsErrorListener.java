package app.listeners;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melsaro.emadanilive.FirebaseMessagingService;

/**
 * Handles a failed streams feed request for a push message. The status list already showed the
 * mount live (and an autoplay has stopped the player), so the stream is still played or notified
 * with the values from the message.
 */
public class StreamsErrorListener implements Response.ErrorListener {
    public final FirebaseMessagingService service;

    public StreamsErrorListener(FirebaseMessagingService service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w("MyFirebaseMsgService", "Streams feed request failed", error);
        FirebaseMessagingService.playOrNotify(service);
    }
}
