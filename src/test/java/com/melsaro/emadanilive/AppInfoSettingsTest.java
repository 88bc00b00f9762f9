/*
 * Each test builds a screen through its whole lifecycle with Robolectric and clicks a view. It
 * then reads the intent Robolectric recorded instead of starting the next activity, so a test
 * checks only where the click leads.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The App info screen and the main settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoSettingsTest {
    @Test
    public void appInfoShowsVersionAndOpensWebsite() {
        AppInfo info = Robolectric.buildActivity(AppInfo.class).setup().get();
        assertEquals("Version 2.5.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
        ArrayList<View> buttons = new ArrayList<>();
        // Buttons are found by their shown text; findViewsWithText matches it as a substring,
        // ignoring case, and the first match is clicked.
        info.getWindow().getDecorView().findViewsWithText(buttons, "website", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(info.getString(R.string.eMadaniLiveWebURL), web.getDataString());
    }

    @Test
    public void settingsMainShowsSubscriptionEntry() {
        SettingsMain settings = Robolectric.buildActivity(SettingsMain.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The subscription entry must stay first on the screen for getPreference(0) to find it.
        Preference entry = fragment.getPreferenceScreen().getPreference(0);
        assertEquals("Autoplay and Notifications", entry.getTitle().toString());
        entry.performClick();
        // Clicking the entry must open SettingsSubscribe, compared by class name.
        assertEquals(SettingsSubscribe.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
