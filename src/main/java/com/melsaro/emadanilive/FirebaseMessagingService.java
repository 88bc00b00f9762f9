package com.melsaro.emadanilive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;
import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import androidx.core.app.NotificationCompat;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.messaging.RemoteMessage;
import androidx.core.content.ContextCompat;
import org.json.JSONObject;
import app.listeners.PlaybackEvent;
import app.listeners.StatusCheckRetry;
import app.listeners.StreamsErrorListener;
import app.listeners.StreamsResponseListener;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.Objects;

/**
 * Handles push messages about stream mounts. When a mount starts, it either plays that stream or
 * posts a notification for it; when a mount stops, it removes that notification. State is kept in
 * fields, so each message overwrites the values left by the previous one.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    public String streamName;
    public String streamUrl;
    public String mountName;
    public String location;
    public String websiteUrl;
    public String recordingsUrl;
    public String donateUrl;
    public String donateMessage;
    public String disableSubscription;
    public String ethos;

    /**
     * Counts status checks; retryStatusCheck stops scheduling once this passes 20. Starting at 1,
     * retries are scheduled at counts 2 to 20, so at most 19 follow the first check.
     * onMessageReceived sets it back to 1 for each message.
     */
    public int retryCount = 1;

    /**
     * Decides the outcome. "Autoplay" plays the stream, "Notification" posts on the mount's own
     * channel, and anything else (including empty) posts on the default channel.
     */
    public String notificationMode = "";

    public SharedPreferences settingsPrefs;
    public SharedPreferences defaultPrefs;
    public RequestQueue requestQueue;
    public NotificationManager notificationManager;
    public int notificationRequestCode;

    @Override
    public void onNewToken(String token) {
    }

    // This method is called when a Firebase Cloud Messaging message is received.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        settingsPrefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Reset for every message so fields set by an earlier message don't carry over; only
        // streamName gets a visible fallback.
        streamName = "Unknown";
        location = "";
        websiteUrl = "";
        recordingsUrl = "";
        donateUrl = "";
        donateMessage = "";
        disableSubscription = "";
        ethos = "";
        retryCount = 1;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> remoteMessageData = remoteMessage.getData();

            String status = remoteMessage.getData().get("status");
            mountName = remoteMessageData.get("mount");
            streamName = remoteMessageData.get("stream_name");

            // Handle autoplay data message
            //noinspection ConstantConditions
            if (remoteMessage.getFrom().contains("autoplay")) {

                // Only these exact status strings act. "Mount has stopped" cancels by tag
                // mountName + "Channel" and id 0, the same pair showNotification posts with.
                if (status != null && status.equals("Mount has started")) {
                    notificationMode = "Autoplay";

                    // Check value of donotdisturb tickbox
                    if (defaultPrefs.getBoolean("autoplay_respect_dnd", false)) {

                        // Get current notification interruption filter
                        // Only from API 23
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            if (mNotificationManager != null) {
                                int interruptionFilter = mNotificationManager.getCurrentInterruptionFilter();

                                // Compare to current notification interruption filter
                                if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                                    notificationMode = "Notification";
                                }
                            }
                        }
                    }

                    // If autoplay switched off, notify instead
                    if (!settingsPrefs.getBoolean("AutoplayActivated", false)) {
                        notificationMode = "Notification";
                    }

                    checkPlaybackState();

                } else if (status != null && status.equals("Mount has stopped")) {
                    // Cancel the notification
                    notificationManager.cancel(mountName + "Channel", 0);
                }

                // Handle notification data message
                //noinspection ConstantConditions
            } else if (remoteMessage.getFrom().contains("notification")) {

                if (status != null && status.equals("Mount has started")) {
                    notificationMode = "Notification";

                    checkPlaybackState();

                } else if (status != null && status.equals("Mount has stopped")) {
                    // Cancel the notification
                    notificationManager.cancel(mountName + "Channel", 0);
                }
            }
        }

        // For notification messages, just show the notification
        if (remoteMessage.getNotification() != null) {
            // A notification payload always goes to the default channel, because the mode is
            // cleared here even when a data payload on the same message set it.
            notificationMode = "";
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

    }

    // Check playing status from database and take actions
    public final void checkPlaybackState() {
        // Both default to empty, so when nothing is stored the identifier is empty and the lookups
        // below use the bare key prefixes.
        String currentlyPlayingUrl = settingsPrefs.getString("currentlyplaying_url", "");
        String playbackStatus = settingsPrefs.getString("PlaybackStatus", "");

        // Get station identifier from playing URL
        String stationIdentifier = currentlyPlayingUrl.replace(getString(R.string.eMadaniStreamURL), "");

        String currentlyPlayingAutoplayStatus = "emadanilive_autoplay_" + stationIdentifier;
        String currentlyPlayingNotificationStatus = "emadanilive_notification_" + stationIdentifier;
        String currentlyPlayingAutoStatusString = settingsPrefs.getString(currentlyPlayingAutoplayStatus, "");
        String currentlyPlayingNotStatusString = settingsPrefs.getString(currentlyPlayingNotificationStatus, "");

        // Built in the same form as the stored playing URL so the two can be compared below.
        streamUrl = getString(R.string.eMadaniStreamURL) + mountName;

        String mainMasjidMount = settingsPrefs.getString("main_masjid_mount", "");

        // Check if any stream already playing
        if (PlayerService.player != null && playbackStatus.equals("PlaybackPlaying")) {

            // Don't autoplay if the playing stream is the same
            if (currentlyPlayingUrl.equalsIgnoreCase(streamUrl)) {
                Log.i("MyFirebaseMsgService", "Stream is already playing");
                return;
            } else if (!mountName.equals(mainMasjidMount)) {
                // The desired stream is different from the playing stream
                // So if the playing stream is currently subscribed, show notification instead
                if (currentlyPlayingAutoStatusString.equals("Subscribed") ||
                        currentlyPlayingNotStatusString.equals("Subscribed")) {

                    notificationMode = "Notification";
                }
            }
        }

        // Check eMadani stream status before attempting to play
        fetchStatus();
    }

    /**
     * Acts only if the mount appears in the status feed. On a match it requests the streams feed,
     * whose listeners continue the flow; on a miss or a request error it schedules a retry.
     */
    public final void fetchStatus() {

        // Get the URL of the eMadani status json feed
        String url = getString(R.string.eMadaniStatusJSONURL);

        // Instantiate the RequestQueue
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.getCache().clear();

        // Request a string response from the provided URL.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String responseString = response.toLowerCase();

                // Set expected response string
                String expectedResponseString = "\"" + getString(R.string.eMadaniStreamURLStatusCheck) + mountName.toLowerCase() + "\"";

                // Check if expected response string is contained in actual response string
                if (responseString.contains(expectedResponseString)) {
                    // If autoplaying, stop the player service
                    if (notificationMode.equals("Autoplay")) {
                        stopService(new Intent(FirebaseMessagingService.this, PlayerService.class));
                    }

                    // Fetch the JSON feed of eMadani streams
                    String streamsJsonUrl = getString(R.string.eMadaniStreamsJSONURL);

                    Request<JSONObject> streamsJsonRequest =
                            new JsonObjectRequest(Request.Method.GET, streamsJsonUrl,
                                    null,
                                    new StreamsResponseListener(FirebaseMessagingService.this),
                                    new StreamsErrorListener(FirebaseMessagingService.this));

                    streamsJsonRequest.setShouldCache(false);
                    requestQueue.add(streamsJsonRequest);

                    // Stream not found, but keep looking for a while in case it's coming online
                } else {
                    retryStatusCheck(FirebaseMessagingService.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stream still not found, but keep looking for a while in case it's coming online
                retryStatusCheck(FirebaseMessagingService.this);
            }
        });

        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }

    public static void retryStatusCheck(FirebaseMessagingService service) {
        // Update count of times through the function
        service.retryCount = service.retryCount + 1;

        if (service.retryCount <= 20) {
            // One-second spacing gives the mount roughly 19 more seconds to appear before the
            // service gives up.
            new Handler().postDelayed(new StatusCheckRetry(service), 1000);
        }
    }

    // Either start autoplaying the live stream or notify that it is live
    public static void playOrNotify(FirebaseMessagingService service) {
        if (service.notificationMode.equals("Autoplay")) {
            // Starts polling: the task reposts itself every 100 ms until the old player is gone.
            service.handler.postDelayed(service.playWhenReadyTask, 100);
        } else {
            // Keeps only the text before the first comma, e.g. "Main Hall, Town" gives "Main Hall
            // is now live".
            service.showNotification(service.streamName.split(",", 2)[0] + " is now live", "Tap here to listen");
        }
    }

    public final Handler handler = new Handler();

    public final Runnable playWhenReadyTask = new Runnable() {
        @Override
        public void run() {
            // Once the player has been released, play the new stream url
            // Otherwise wait a bit more to play
            if (PlayerService.player == null) {
                // Persist the streaminfo to SharedPreferences so new component can access it
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.putString("streamname_to_play", streamName);
                editor.putString("streamurl_to_play", streamUrl);
                editor.putString("mountname_to_play", mountName);
                editor.putString("location_to_play", location);
                editor.putString("website_to_play", websiteUrl);
                editor.putString("recordingsurl_to_play", recordingsUrl);
                editor.putString("donateurl_to_play", donateUrl);
                editor.putString("donate_message_to_play", donateMessage);
                editor.putString("disable_subscription_to_play", disableSubscription);
                editor.putString("ethos_to_play", ethos);
                editor.apply();

                // Now start playerService 'to_play'
                Intent svc = new Intent(FirebaseMessagingService.this, PlayerService.class);
                svc.putExtra("STREAMURL", streamUrl);
                svc.putExtra("STREAMDDESC", streamName);
                svc.putExtra("PLAYWHENREADY", "True");
                Util.startForegroundService(FirebaseMessagingService.this, svc);

                // Defaults to true, so the popup shows unless the user turned it off.
                if (defaultPrefs.getBoolean("autoplay_popup", true)) {
                    // Go to MainActivity to let the user stop playback if wrong stream selected
                    Intent intent = new Intent(FirebaseMessagingService.this, MainActivity.class);
                    intent.putExtra("FRAGMENT", "PlayerFromFCMAutoplay");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    EventBus.getDefault().post(
                            new PlaybackEvent("StreamChanged"));
                }
            } else {
                // No limit: this keeps polling every 100 ms for as long as the player stays
                // non-null.
                handler.postDelayed(playWhenReadyTask, 100);
            }
        }
    };

    // Create and show a simple notification containing the received FCM message.
    public final void showNotification(String messageTitle, String messageBody) {

        String channelId, channelName;

        // Notification mode stream live
        if (notificationMode.equals("Notification")) {
            // The channel id and notification tag both come from the mount, so each mount has its
            // own channel and one slot (id 0). A later message replaces it, and the stop message
            // cancels it.
            channelId = mountName + "Channel";
            channelName = streamName.split(",", 2)[0] + " Live Notifications";
            notificationRequestCode = channelId.hashCode();

            Intent pendingIntent = new Intent(this, MainActivity.class);
            pendingIntent.putExtra("STREAMURL", streamUrl);
            pendingIntent.putExtra("STREAMDDESC", streamName);
            pendingIntent.putExtra("MOUNTNAME", mountName);
            pendingIntent.putExtra("LOCATION", location);
            pendingIntent.putExtra("WEBURL", websiteUrl);
            pendingIntent.putExtra("RECURL", recordingsUrl);
            pendingIntent.putExtra("DONATEURL", donateUrl);
            pendingIntent.putExtra("DONATEMESSAGE", donateMessage);
            pendingIntent.putExtra("DISABLESUBSCRIPTION", disableSubscription);
            pendingIntent.putExtra("ETHOS", ethos);
            pendingIntent.putExtra("FRAGMENT", "PlayerFromFCMNotification");
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // One-shot: once tapped, this pending intent cannot be sent again.
            final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, notificationRequestCode,
                    pendingIntent, PendingIntent.FLAG_ONE_SHOT
            );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
            mBuilder.setSmallIcon(R.drawable.ic_icon_dome);
            mBuilder.setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.IconColor));
            mBuilder.setContentTitle(messageTitle);
            mBuilder.setContentText(messageBody);
            // Auto cancel flag
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(defaultSoundUri);
            mBuilder.setContentIntent(pendingNotificationIntent);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);

                // Creating a channel that already exists is allowed; the user's settings for that
                // channel are kept.
                Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
            }

            Objects.requireNonNull(notificationManager).notify(channelId, 0, mBuilder.build());

        } else {
            // Everything not in per-mount mode shares this channel, tag and id 0, so each such
            // notification replaces the previous one.
            channelId = getString(R.string.default_notification_channel_id);
            channelName = "eMadani Live Notifications";
            notificationRequestCode = channelId.hashCode();

            Intent pendingIntent = new Intent(this, MainActivity.class);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, notificationRequestCode,
                    pendingIntent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
            mBuilder.setSmallIcon(R.drawable.ic_icon_dome);
            mBuilder.setColor(ContextCompat.getColor(FirebaseMessagingService.this, R.color.IconColor));
            mBuilder.setContentTitle(messageTitle);
            mBuilder.setContentText(messageBody);
            // Auto cancel flag
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(defaultSoundUri);
            mBuilder.setContentIntent(pendingNotificationIntent);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);

                Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
            }

            Objects.requireNonNull(notificationManager).notify(channelId, 0, mBuilder.build());
        }
    }
}
