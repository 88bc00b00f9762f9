/*
 * Opens RecordingsPlayback with a recording URL on RadioServer plus the optional DATE, TIME,
 * WEB_URL and TITLE extras that callers pass. It checks the text shown, playback to the end, the
 * volume and share menu items, and the toast for a missing file. Play.setUp runs before and after
 * each test, and Play.until polls while playback runs. One controller holds the activity in use:
 * open destroys the previous one before building the next, and tearDown destroys the last.
 */
package com.melsaro.emadanilive;

import static com.melsaro.emadanilive.Play.BASE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import radiohub.RadioServer;

/** RecordingsPlayback, opened with the intent RecordingsBrowser or WebSiteActivity builds. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsPlaybackTest {
    /**
     * All of alnoor's recording files sit under this URL on the test server.
     */
    static final String FILES = BASE + "recordings/alnoor/";
    ActivityController<RecordingsPlayback> controller;

    @Before
    public void setUp() {
        RadioServer.start();
        Play.setUp();
    }

    @After
    public void tearDown() {
        // Every test must call open at least once, since controller is only set there.
        controller.pause().stop().destroy();
        Play.setUp();
    }

    RecordingsPlayback open(String file, String... dateTimeWebTitle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingsPlayback.class)
                .putExtra("STREAMURL", FILES + file).putExtra("STREAMDDESC", "Masjid An-Noor");
        // Values fill the keys in order, so fewer values leave the later keys unset. For example,
        // open(file) sets none, and the activity then shows the file name instead.
        String[] keys = {"DATE", "TIME", "WEB_URL", "TITLE"};
        for (int i = 0; i < dateTimeWebTitle.length; i++) {
            intent.putExtra(keys[i], dateTimeWebTitle[i]);
        }
        // The previous activity is destroyed first, so only one player is running at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(RecordingsPlayback.class, intent).setup();
        return controller.get();
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void playsRecordingFromTheBrowserWithMenu() {
        String web = "https://radiohub.co.example/alnoor/2024-03-08_1300_Khutbah_Patience-in-Hardship";
        RecordingsPlayback activity = open("2024-03-08_1300_Khutbah_Patience-in-Hardship.wav",
                "Fri, 8 Mar 2024", "13:00", web, "Patience in Hardship");
        assertEquals("Masjid An-Noor", activity.getSupportActionBar().getTitle());
        // The info box joins the DATE and TIME extras on two lines.
        assertEquals("Recording Date: Fri, 8 Mar 2024\nRecording Time: 13:00", text(R.id.InfoBox));
        assertEquals("Patience in Hardship", text(R.id.recordingTitleTextView));
        assertTrue(text(R.id.copyrightBox).contains("Please check with Masjid An-Noor if you wish"));

        // The 3 s recording plays to its end, and the controls are shown.
        Play.until(() -> activity.player.getPlaybackState() == Player.STATE_ENDED);
        // The 3-second file gives a duration of 3000 ms.
        assertEquals(3000, activity.player.getDuration());
        assertTrue(activity.playerControlView.isVisible());

        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Starting from 5, volume up gives 6, and volume down twice gives 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.onOptionsItemSelected(menu.findItem(R.id.volume_up));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onOptionsItemSelected(menu.findItem(R.id.volume_down));
        activity.onOptionsItemSelected(menu.findItem(R.id.volume_down));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onOptionsItemSelected(menu.findItem(R.id.share_icon));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the WEB_URL extra, wrapped in a chooser intent.
        assertEquals(web, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audioLinkShowsItsFileNameAndAMissingFileIsReported() {
        RecordingsPlayback activity = open("2024-03-01_2015_Lecture.wav");
        // Without extras, the info box shows the file name without its extension, and the title
        // view is hidden.
        assertEquals("Now Playing: 2024-03-01_2015_Lecture", text(R.id.InfoBox));
        assertEquals(View.GONE, activity.findViewById(R.id.recordingTitleTextView).getVisibility());
        Play.until(() -> activity.player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(1000, activity.player.getDuration());

        // A file the server doesn't have ends in a toast that starts with "Playback error: ".
        open("2024-03-01_0000_Gone.wav");
        Play.until(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Playback error: "));
    }
}
