/*
 * Foreground service that, when autoplay is switched on and no player exists, gathers candidate
 * stream mount names from settings and sends one uncached HTTP request for a status document. The
 * response and any error go to StatusResponseListener and StatusErrorListener, and each is given
 * this service. startPlayback takes a service whose stream fields are filled in, saves them as the
 * stream to play, and starts PlayerService. It then opens the player screen or posts an event, and
 * stops the service. The service stops itself at once when there is nothing to scan.
 */
package com.melsaro.emadanilive;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.util.Util;
import app.listeners.PlaybackEvent;
import app.common.listeners.StatusResponseListener;
import app.common.listeners.StatusErrorListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class ScanAutoplayChannels extends Service {

    /**
     * Used with the tag mountName + "Channel" to cancel a per-mount notification; it is separate
     * from foreground notification ID 1.
     */
    public static final int LIVE_NOTIFICATION_ID = 0;

    public SharedPreferences settings;
    public SharedPreferences defaultPreferences;
    public String streamName;
    public String streamUrl;
    /**
     * Rebuilt on every start command, holding the mount names still to be checked.
     */
    public ArrayList<String> pendingStreams;
    public RequestQueue requestQueue;
    /**
     * Used both as the saved mount to play and as part of the notification tag cancelled in
     * startPlayback.
     */
    public String mountName = "";
    public String location;
    public String website;
    public String recordingsUrl;
    public String donateUrl;
    public String donateMessage;
    public String disableSubscription;
    public String ethos;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Both preference stores are loaded on each start; startPlayback reads them through the
        // controller.
        settings = this.getSharedPreferences("Settings", MODE_PRIVATE);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Notification channels exist only from API 26, and the foreground notification below must
        // name this channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ScanServiceChannel",
                    "Scanning Notification",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            Objects.requireNonNull(manager).createNotificationChannel(serviceChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                5005, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "ScanServiceChannel");
        notification.setContentTitle("Scanning...");
        notification.setContentText("Checking for live autoplay channels.");
        notification.setSmallIcon(R.drawable.ic_icon_dome);
        notification.setContentIntent(pendingIntent);
        notification.setPriority(NotificationCompat.PRIORITY_LOW);

        // startForeground is called before any early stopSelf, so a service started as a
        // foreground service always posts its notification first.
        startForeground(1, notification.build());

        boolean autoplayActivated = settings.getBoolean("AutoplayActivated", false);
        String currentPlayingStream = settings.getString("mountname_to_play", "");

        // Scanning happens only when no player exists and autoplay is activated; otherwise the
        // service stops below.
        if (PlayerService.player == null && autoplayActivated) {

            pendingStreams = new ArrayList<>();

            String mainMasjidMount = settings.getString("main_masjid_mount", "");

            // The main mount is checked first unless it is the stream already playing.
            if (! mainMasjidMount.equals(currentPlayingStream)) {
                pendingStreams.add(mainMasjidMount);
            }

            // Each key with the prefix gives a mount name, e.g. "emadanilive_autoplay_xyz" gives
            // "xyz". The current and main mounts are skipped so neither is added twice.
            for (Map.Entry<String, ?> mapElement : settings.getAll().entrySet()) {
                if (mapElement.getKey().startsWith("emadanilive_autoplay_")) {

                    String pendingStream = mapElement.getKey().replace("emadanilive_autoplay_", "");

                    if (! pendingStream.equals(currentPlayingStream) && ! pendingStream.equals(mainMasjidMount)) {
                        pendingStreams.add(pendingStream);
                    }
                }
            }

            if (! pendingStreams.isEmpty()) {

                String url = getString(R.string.eMadaniStatusJSONURL);

                requestQueue = Volley.newRequestQueue(getApplicationContext());

                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new StatusResponseListener(ScanAutoplayChannels.this),
                        new StatusErrorListener(ScanAutoplayChannels.this));

                // Caching is turned off so that each scan sees the current status rather than a
                // stored copy.
                stringRequest.setShouldCache(false);
                requestQueue.add(stringRequest);

                // The service stays alive while the request is pending; not sticky, so the system
                // does not restart it if it is killed.
                return START_NOT_STICKY;
            }
        }

        stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * The player is checked again, because one may have started while the request was in flight;
     * if so, nothing happens and the service keeps running.
     */
    public static void startPlayback(final ScanAutoplayChannels controller) {

        if (PlayerService.player == null) {

            final Context context = controller;

            SharedPreferences.Editor editor = controller.settings.edit();
            editor.putString("streamname_to_play", controller.streamName);
            editor.putString("streamurl_to_play", controller.streamUrl);
            editor.putString("mountname_to_play", controller.mountName);
            editor.putString("location_to_play", controller.location);
            editor.putString("website_to_play", controller.website);
            editor.putString("recordingsurl_to_play", controller.recordingsUrl);
            editor.putString("donateurl_to_play", controller.donateUrl);
            editor.putString("donate_message_to_play", controller.donateMessage);
            editor.putString("disable_subscription_to_play", controller.disableSubscription);
            editor.putString("ethos_to_play", controller.ethos);
            // apply writes to disk in the background, but the new values can be read from settings
            // at once.
            editor.apply();

            Intent serviceIntent = new Intent(context, PlayerService.class);
            serviceIntent.putExtra("STREAMURL", controller.streamUrl);
            serviceIntent.putExtra("STREAMDDESC", controller.streamName);
            serviceIntent.putExtra("PLAYWHENREADY","True");
            Util.startForegroundService(controller, serviceIntent);

            // Whether the player screen opens or an event is posted depends on the autoplay_popup
            // preference, which is on by default.
            if (controller.defaultPreferences.getBoolean("autoplay_popup", true)) {
                Intent autoplayOverlayIntent = new Intent(context, MainActivity.class);
                autoplayOverlayIntent.putExtra("FRAGMENT", "PlayerFromFCMAutoplay");

                // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP
                // reuses an existing MainActivity.
                autoplayOverlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                controller.startActivity(autoplayOverlayIntent);

            } else {
                EventBus.getDefault().post(new PlaybackEvent("StreamChanged"));
            }

            NotificationManager notificationMgr = (NotificationManager) controller.getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(notificationMgr).cancel(controller.mountName + "Channel", LIVE_NOTIFICATION_ID);

            controller.stopSelf();

        }
    }
}
