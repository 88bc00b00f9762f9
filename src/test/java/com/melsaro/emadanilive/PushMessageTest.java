/*
 * Drives FirebaseMessagingService.onMessageReceived with bundles shaped like topic pushes, against
 * a local RadioServer whose mounts can be switched live or offline. Results are read through
 * Robolectric shadows: started and stopped services, started activities, notifications looked up
 * by tag and id 0, and the "Settings" preferences. setUp starts the server and turns autoplay on,
 * and tearDown switches mounts offline again and destroys any PlayerService left running. send
 * builds and delivers one message, and awaitTicking polls while moving the main looper's clock so
 * the app's delayed retries run. outcome waits for a start message to end in play or notify, and
 * playing fakes a stream already in play.
 */
package com.melsaro.emadanilive;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import radiohub.RadioServer;

/** Push messages through FirebaseMessagingService.onMessageReceived, and its autoplay/notify rules. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Every expected stream URL is BASE followed by the mount name, for example BASE + "alnoor".
     */
    static final String BASE = "http://radiohub.example:8765/";
    RadioServer server;
    Application app;
    ShadowApplication shadowApp;
    NotificationManager nm;
    ShadowNotificationManager shadowNm;
    SharedPreferences settings;
    /**
     * Holds the PlayerService controller made by playing() or by a test; it is null when none is
     * running, and tearDown and outcome destroy it.
     */
    ServiceController<PlayerService> player;

    @Before
    public void setUp() {
        server = RadioServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowNm = shadowOf(nm);
        // The assertions read the app's state from this preference file, for example the *_to_play
        // keys and currentlyplaying_url.
        settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Autoplay starts out on, so a start message plays unless a test turns it off.
        settings.edit().putBoolean("AutoplayActivated", true).apply();
    }

    @After
    public void tearDown() {
        // The mounts that tests switch live are switched offline again, so a later test that
        // expects them offline still finds them so.
        server.setLive("eastbury", false);
        server.setLive("darululoom", false);
        if (player != null) {
            player.destroy();
        }
    }

    /** The message as the platform delivers it for a data push on a topic. */
    FirebaseMessagingService send(String topic, String status, String mount) {
        // The "from" key carries the topic path, and the other keys are the data fields the app
        // reads.
        Bundle b = new Bundle();
        b.putString("from", "/topics/" + topic);
        b.putString("status", status);
        b.putString("mount", mount);
        b.putString("stream_name", "From message, Town");
        // Each message gets a new service instance, so retryCount counts only the checks for this
        // one message.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(b));
        return service;
    }

    /** Await.until, with the main looper's clock moving on, so the app's delayed tasks run. */
    static void awaitTicking(BooleanSupplier condition) {
        Await.until(() -> {
            // Each poll moves the looper clock on by 250 ms, so a task the app posts one second
            // ahead runs within four polls.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the started mount plays (PlayerService started) or is notified, and says which. */
    String outcome(String mount) {
        // The result sits in a one-element array because the lambda can't assign a local variable.
        String[] out = {null};
        awaitTicking(() -> {
            // The app stops PlayerService before autoplaying. The controller is destroyed as
            // Android would do it, so the next start isn't mixed up with a stale instance.
            if (shadowApp.getNextStoppedService() != null && player != null) {
                player.destroy(); // as Android does on stopService(PlayerService)
                player = null;
            }
            // A started service counts as "play", and its URL must match the mount. Otherwise a
            // notification tagged mount + "Channel" counts as "notify".
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                assertEquals(BASE + mount, started.getStringExtra("STREAMURL"));
                out[0] = "play";
            } else if (shadowNm.getNotification(mount + "Channel", 0) != null) {
                out[0] = "notify";
            }
            return out[0] != null;
        });
        // The stop message takes the notification away, or the next case would see it.
        send("emadanilive_autoplay_" + mount, "Mount has stopped", mount);
        return out[0];
    }

    /** Starts PlayerService on a stream as the app does, and marks it playing. */
    void playing(String mount) {
        // These are the same extras the app puts on its autoplay intent, including the
        // "STREAMDDESC" key spelled as the app spells it.
        Intent svc = new Intent(app, PlayerService.class).putExtra("STREAMURL", BASE + mount)
                .putExtra("STREAMDDESC", mount).putExtra("PLAYWHENREADY", "True");
        player = Robolectric.buildService(PlayerService.class, svc).create().startCommand(0, 1);
        // PlaybackStatus marks a stream as in play, which the push handling takes into account.
        settings.edit().putString("PlaybackStatus", "PlaybackPlaying").apply();
    }

    @Test
    public void autoplayStartPlaysLiveMount() {
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        Intent[] svc = {null};
        awaitTicking(() -> (svc[0] = shadowApp.getNextStartedService()) != null);
        // Before starting the new stream, the app first stops any PlayerService.
        assertEquals(PlayerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(PlayerService.class.getName(), svc[0].getComponent().getClassName());
        assertEquals(BASE + "alnoor", svc[0].getStringExtra("STREAMURL"));
        // The description comes from the station's own details, not from the message's stream_name
        // ("From message, Town").
        assertEquals("Masjid An-Noor", svc[0].getStringExtra("STREAMDDESC"));
        assertEquals("True", svc[0].getStringExtra("PLAYWHENREADY"));
        assertEquals("Masjid An-Noor", settings.getString("streamname_to_play", null));
        assertEquals(BASE + "alnoor", settings.getString("streamurl_to_play", null));
        assertEquals("alnoor", settings.getString("mountname_to_play", null));
        assertEquals("Masjid An-Noor, 12 Mill Lane", settings.getString("location_to_play", null));
        assertEquals("https://an-noor.example.org/", settings.getString("website_to_play", null));
        assertEquals("Support the running costs of Masjid An-Noor", settings.getString("donate_message_to_play", null));
        assertEquals("Hanafi", settings.getString("ethos_to_play", null));
        // The app also brings MainActivity forward, and the FRAGMENT extra tells it how it was
        // opened.
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("PlayerFromFCMAutoplay", main.getStringExtra("FRAGMENT"));
        // The PlayerService so started takes the stream as the one playing.
        player = Robolectric.buildService(PlayerService.class, svc[0]).create().startCommand(0, 1);
        assertEquals(BASE + "alnoor", settings.getString("currentlyplaying_url", null));
    }

    @Test
    public void notificationsWaitForMountOpenTheirOwnChannelAndStopCancels() {
        // eastbury is offline: the status check repeats each second until it goes live.
        FirebaseMessagingService service = send("emadanilive_notification_eastbury", "Mount has started", "eastbury");
        // At least four checks have failed while eastbury is offline, and none of them posted a
        // notification.
        awaitTicking(() -> service.retryCount > 3);
        assertEquals(0, shadowNm.size());
        server.setLive("eastbury", true);
        // Once the mount is live, the next check posts the notification tagged eastburyChannel
        // with id 0.
        awaitTicking(() -> shadowNm.getNotification("eastburyChannel", 0) != null);
        Notification n = shadowNm.getNotification("eastburyChannel", 0);
        assertEquals("Eastbury Islamic Centre is now live", shadowOf(n).getContentTitle());
        assertEquals("Tap here to listen", shadowOf(n).getContentText());
        assertEquals("eastburyChannel", n.getChannelId());
        Intent tap = tap("eastburyChannel");
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("PlayerFromFCMNotification", tap.getStringExtra("FRAGMENT"));
        assertEquals(BASE + "eastbury", tap.getStringExtra("STREAMURL"));
        assertEquals("eastbury", tap.getStringExtra("MOUNTNAME"));
        assertEquals("Eastbury Islamic Centre, 4 Park Road", tap.getStringExtra("LOCATION"));
        // A notification topic never starts the player. It only opens MainActivity when tapped.
        assertNull(shadowApp.getNextStartedService());

        // A second mount's notification, and then a payload's, each open with their own extras.
        send("emadanilive_notification_alnoor", "Mount has started", "alnoor");
        awaitTicking(() -> shadowNm.getNotification("alnoorChannel", 0) != null);
        // Each mount keeps its own notification and extras, so the later alnoor post does not
        // overwrite eastbury's intent.
        assertEquals(BASE + "alnoor", tap("alnoorChannel").getStringExtra("STREAMURL"));
        assertEquals(BASE + "eastbury", tap("eastburyChannel").getStringExtra("STREAMURL"));
        // The gcm.n.title and gcm.n.body keys give the message a notification payload. It is shown
        // at once on emadanilive_notifications, with no status check and no wait.
        Bundle b = new Bundle();
        b.putString("from", "/topics/news");
        b.putString("gcm.n.title", "Ramadan timetable");
        b.putString("gcm.n.body", "Now on the website");
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        n = shadowNm.getNotification("emadanilive_notifications", 0);
        assertEquals("Ramadan timetable", shadowOf(n).getContentTitle());
        assertEquals("Now on the website", shadowOf(n).getContentText());
        assertEquals("emadanilive_notifications", n.getChannelId());
        assertEquals(MainActivity.class.getName(), tap("emadanilive_notifications").getComponent().getClassName());
        // A tap on this notification opens MainActivity with no extras at all.
        assertNull(tap("emadanilive_notifications").getExtras());

        // A stop message cancels the mount's notification at once, with no looper time needed.
        send("emadanilive_notification_eastbury", "Mount has stopped", "eastbury");
        assertNull(shadowNm.getNotification("eastburyChannel", 0));
    }

    /** The intent a notification's tap opens. */
    Intent tap(String tag) {
        // Robolectric's shadow of the PendingIntent gives back the Intent it was built with.
        return shadowOf(shadowNm.getNotification(tag, 0).contentIntent).getSavedIntent();
    }

    @Test
    public void mountNeverLiveGivesUpAfterTwentyChecks() throws InterruptedException {
        // This is the baseline for the thread check below, taken before the push starts any
        // requests.
        long threads = Await.volleyThreads();
        FirebaseMessagingService service = send("emadanilive_autoplay_darululoom", "Mount has started", "darululoom");
        // Waits until the retry counter has passed twenty while darululoom stays offline.
        awaitTicking(() -> service.retryCount > 20);
        assertTrue(Await.volleyThreads() <= threads + 4); // one request queue for all the checks
        // Gone live now, but no check follows any more.
        server.setLive("darululoom", true);
        // The loop gives 40 × 250 ms = 10 s of looper time, with real 20 ms sleeps so network
        // answers can come back. Any check still scheduled would run within that time and then
        // play or notify.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertEquals(0, shadowNm.size());
        assertNull(shadowApp.getNextStartedService());
    }

    /** A start for the mount already playing leaves it playing, capitals in its name or not. */
    @Test
    public void startForThePlayingMountLeavesItPlaying() throws InterruptedException {
        // The mount name has capitals, and the topic and mount in the message use the same
        // spelling.
        playing("AlNoor");
        send("emadanilive_autoplay_AlNoor", "Mount has started", "AlNoor");
        // The loop gives 25 × 250 ms = 6.25 s of looper time, long enough for the app to act on
        // the message.
        for (int i = 0; i < 25; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        // No stop of PlayerService was seen, so the stream already in play was left running.
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void autoplayOffOrDoNotDisturbNotifies() {
        // With autoplay off, a start message for a live mount only notifies.
        settings.edit().putBoolean("AutoplayActivated", false).apply();
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        assertEquals("notify", outcome("alnoor"));
        settings.edit().putBoolean("AutoplayActivated", true).apply();
        // The app must respect Do Not Disturb, it must have policy access, and the filter must be
        // set to priority only. With all three in place, autoplay falls back to a notification.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay_respect_dnd", true).apply();
        shadowNm.setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        assertEquals("notify", outcome("alnoor"));
        // Once the filter allows everything again, the same message plays.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        assertEquals("play", outcome("alnoor"));
    }

    @Test
    public void anotherSubscribedStreamPlayingNotifiesUnlessMainMasjid() {
        // The stream in play has no subscription yet, so the start for alnoor still plays.
        playing("madaniradio");
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        assertEquals("play", outcome("alnoor"));
        // From here on, madaniradio counts as a subscribed notification topic.
        settings.edit().putString("emadanilive_notification_madaniradio", "Subscribed").apply();
        // outcome destroyed the player when the app stopped it, so madaniradio is started again.
        playing("madaniradio");
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        assertEquals("notify", outcome("alnoor"));
        // A start for the main masjid plays even while another subscribed stream is in play.
        settings.edit().putString("main_masjid_mount", "alnoor").apply();
        send("emadanilive_autoplay_alnoor", "Mount has started", "alnoor");
        assertEquals("play", outcome("alnoor"));
    }
}
