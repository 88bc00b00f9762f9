package app.listeners;

import android.util.Log;

import com.android.volley.Response;
import com.melsaro.emadanilive.FirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the streams feed for a push message. The entry whose mname is the message's mount fills
 * the service's stream fields the way the channel list reads them; then the stream is played or
 * notified. When the mount is not in the feed, or the feed cannot be read, the fields keep the
 * values from the message (the stream name from the message, the others empty).
 */
public class StreamsResponseListener implements Response.Listener<JSONObject> {
    public final FirebaseMessagingService service;

    public StreamsResponseListener(FirebaseMessagingService service) {
        this.service = service;
    }

    @Override
    public void onResponse(JSONObject json) {
        try {
            JSONArray stations = json.getJSONArray("mounts");
            for (int i = 0; i < stations.length(); i++) {
                JSONObject rec = stations.getJSONObject(i);
                if (!rec.has("mname") || !rec.getString("mname").equals(service.mountName)) {
                    continue;
                }
                if (hasValue(rec, "sname")) {
                    service.streamName = rec.getString("sname").trim();
                }
                // Without streamurl the URL stays the one built from the mount, as in the list.
                if (hasValue(rec, "streamurl")) {
                    service.streamUrl = rec.getString("streamurl");
                }
                service.location = hasValue(rec, "location") ? rec.getString("location") : "";
                service.websiteUrl = hasValue(rec, "web_url") ? rec.getString("web_url") : "";
                service.recordingsUrl = hasValue(rec, "rec_url") ? rec.getString("rec_url") : "";
                service.donateUrl = hasValue(rec, "donate_url") ? rec.getString("donate_url") : "";
                service.donateMessage = hasValue(rec, "donate_message") ? rec.getString("donate_message") : "";
                if (rec.has("disable_subscription") && rec.getString("disable_subscription").toLowerCase().equals("yes")) {
                    service.disableSubscription = "Yes";
                } else {
                    service.disableSubscription = "No";
                }
                service.ethos = hasValue(rec, "ethos") ? rec.getString("ethos") : "";
                break;
            }
        } catch (JSONException ex) {
            Log.e("MyFirebaseMsgService", "unexpected JSON exception", ex);
        }
        FirebaseMessagingService.playOrNotify(service);
    }

    // As in the channel list, a missing, empty or "null" value counts as absent.
    public static boolean hasValue(JSONObject rec, String key) throws JSONException {
        return rec.has(key) && !rec.getString(key).isEmpty() && !rec.getString(key).equals("null");
    }
}
