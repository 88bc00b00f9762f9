/*
 * Opens RecordingsBrowser on a mount's recordings served by RadioServer, and checks its list,
 * filters, error dialogs and the intent it sends to RecordingsPlayback. Each test waits with
 * Await.until for the asynchronous fetch, then reads the list through its adapter's "Row1" values.
 * The helpers drive the toolbar menu, the minimum-length dialog and the date dialog, idling the
 * main looper so the filtered list is in place before the rows are read. The category spinner and
 * the search view act as further filters that combine with the others.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import radiohub.RadioServer;

/** The recordings list of a mount, its filters, its error dialogs and opening a recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsBrowserTest {
    // alnoor's recordings, newest first; the untitled Lecture shows its date.
    static final String KHUTBAH = "Patience in Hardship", LECTURE = "Fri, 1 Mar 2024",
            TAFSEER = "Surah Yasin", SEERAH = "Seerah of the Prophet";

    @Before
    public void setUp() {
        RadioServer.start();
    }

    /** Opens the browser as the player's recordings button does. */
    static RecordingsBrowser open(String mount) {
        // STREAMDDESC becomes the toolbar title, which is checked below.
        Intent intent = new Intent().putExtra("STREAMDDESC", "An-Noor").putExtra("MOUNTNAME", mount);
        return Robolectric.buildActivity(RecordingsBrowser.class, intent).setup().get();
    }

    static List<String> rows(RecordingsBrowser browser) {
        ListView list = browser.findViewById(R.id.user_list);
        List<String> rows = new ArrayList<>();
        // Before the fetch ends the adapter may be null, and rows() then returns an empty list so
        // Await keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a Map, and "Row1" holds the title shown, or the date when a
            // recording has no title.
            rows.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("Row1")));
        }
        return rows;
    }

    static void menu(RecordingsBrowser browser, int id) {
        Toolbar toolbar = browser.findViewById(R.id.my_toolbar);
        // Calls onOptionsItemSelected directly with the toolbar's item, so no menu has to be
        // opened.
        browser.onOptionsItemSelected(toolbar.getMenu().findItem(id));
    }

    static void minimum(RecordingsBrowser browser, int minutes, int button) {
        menu(browser, R.id.filter_icon);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setValue(minutes);
        dialog.getButton(button).performClick();
        // Idling lets the filtered list posted to the main looper appear before rows() reads it.
        ShadowLooper.idleMainLooper();
    }

    static void date(RecordingsBrowser browser, int year, int month, int day, int button) {
        menu(browser, R.id.calendar_icon);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker, so month 2 means March.
        dialog.updateDate(year, month, day);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsNarrowsAndOpensRecordings() {
        RecordingsBrowser browser = open("alnoor");
        Await.until(() -> rows(browser).size() == 4);
        assertEquals(Arrays.asList(KHUTBAH, LECTURE, TAFSEER, SEERAH), rows(browser));
        assertEquals("An-Noor", ((Toolbar) browser.findViewById(R.id.my_toolbar)).getTitle());

        Spinner spinner = browser.findViewById(R.id.categorySpinner);
        // Index 0 shows every recording and index 2 is "Lecture". The Seerah recording is filed
        // under Lecture, as the next check shows.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("Lecture", spinner.getAdapter().getItem(2));
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(LECTURE, SEERAH), rows(browser));
        spinner.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(4, rows(browser).size());

        // A 1-minute minimum keeps only the Seerah recording, the 60 s one.
        minimum(browser, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(SEERAH), rows(browser));
        // The negative button leaves the filter set before unchanged.
        minimum(browser, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(SEERAH), rows(browser));
        // The neutral button clears the minimum-length filter, whatever value is picked.
        minimum(browser, 1, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(4, rows(browser).size());

        // Picking 1 March 2024 keeps LECTURE and TAFSEER, and the neutral button clears the date
        // again.
        date(browser, 2024, 2, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(LECTURE, TAFSEER), rows(browser));
        date(browser, 2024, 2, 1, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(4, rows(browser).size());

        // The search ignores case, so "YASIN" finds "Surah Yasin".
        browser.searchView.setQuery("YASIN", false);
        assertEquals(Arrays.asList(TAFSEER), rows(browser));
        browser.searchView.setQuery("", false);

        ListView list = browser.findViewById(R.id.user_list);
        // Position 0 is the newest recording, KHUTBAH.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(browser).getNextStartedActivity();
        assertEquals(RecordingsPlayback.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("STREAMURL").endsWith("/recordings/alnoor/2024-03-08_1300_Khutbah_Patience-in-Hardship.wav"));
        assertEquals(KHUTBAH, play.getStringExtra("TITLE"));
        // The date matches the one in the file name, 2024-03-08, written as "Fri, 8 Mar 2024".
        assertEquals("Fri, 8 Mar 2024", play.getStringExtra("DATE"));
    }

    @Test
    public void failedFetchAndEmptyListShowTheirDialogs() {
        // The server has no such mount, so the fetch fails and the error dialog offers Wifi
        // Settings and RETRY.
        RecordingsBrowser unknown = open("nosuchmount");
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(unknown.getString(R.string.emadani_recordings_error), shadowOf(error).getMessage());
        assertEquals("Wifi Settings", error.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("RETRY", error.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        RecordingsBrowser empty = open("madaniradio");
        // The wait is for a dialog other than the error above, since getLatestAlertDialog keeps
        // returning it.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(empty.getString(R.string.no_recordings_error), shadowOf(notice).getMessage());
        // Dismissing the no-recordings notice closes the browser.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(empty.isFinishing());
    }

    /** A recording without a category is listed with the rest; an answer that comes while it is away is not taken as loaded. */
    @Test
    public void uncategorisedRecordingAndAnswerWhileAway() throws InterruptedException {
        RecordingsBrowser browser = open("eastbury");
        // Waiting for rows or a dialog lets a failed fetch end the wait too, not only a loaded
        // list.
        Await.until(() -> rows(browser).size() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        // The two untitled rows show their dates, and the uncategorised recording is listed with
        // the rest.
        assertEquals(Arrays.asList("Sat, 9 Mar 2024", "Sat, 2 Mar 2024", "Friday Khutbah on Charity"), rows(browser));
        assertEquals(3, ((Spinner) browser.findViewById(R.id.categorySpinner)).getAdapter().getCount());

        // The activity is created but not started, so the answer arrives while it is away.
        ActivityController<RecordingsBrowser> away = Robolectric.buildActivity(RecordingsBrowser.class,
                new Intent().putExtra("MOUNTNAME", "eastbury")).create();
        for (int i = 0; i < 50; i++) { // time for the answer to arrive
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Bringing it up and searching must raise no alert dialog.
        away.start().postCreate(null).resume().visible().get().searchView.setQuery("Sat", false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The filters hold together: minutes compare as seconds, untitled rows search by date. */
    @Test
    public void filtersCombine() {
        RecordingsBrowser browser = open("alnoor");
        Await.until(() -> rows(browser).size() == 4);
        // No recording reaches 120 s, so a 2-minute minimum empties the list.
        minimum(browser, 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(browser).size());
        minimum(browser, 1, DialogInterface.BUTTON_POSITIVE); // the 60 s recording passes 1 minute
        // The search and the minimum filter apply together: "prophet" with 1 minute leaves only
        // SEERAH.
        browser.searchView.setQuery("prophet", false);
        assertEquals(Arrays.asList(SEERAH), rows(browser));
        minimum(browser, 0, DialogInterface.BUTTON_NEUTRAL);

        // The untitled Lecture is matched by its shown date text.
        browser.searchView.setQuery("1 mar", false);
        assertEquals(Arrays.asList(LECTURE), rows(browser));
        browser.searchView.setQuery("", false);
        ((Spinner) browser.findViewById(R.id.categorySpinner)).setSelection(3);
        ShadowLooper.idleMainLooper();
        // Month 1 is February, so 16 Feb 2024 leaves nothing in category 3, while 1 Mar 2024
        // leaves TAFSEER.
        date(browser, 2024, 1, 16, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(browser).size());
        date(browser, 2024, 2, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(TAFSEER), rows(browser));
    }
}
