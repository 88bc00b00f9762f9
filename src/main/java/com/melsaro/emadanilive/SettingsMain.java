/*
 * Settings screen that places a preference fragment, built from main_settings_preferences, into
 * the settings container. It has a toolbar whose Up button closes the activity, and fade
 * transitions on entry and exit.
 */
package com.melsaro.emadanilive;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsMain extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.nothing);

        setContentView(R.layout.activity_settings_main);

        FragmentManager fm = this.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // replace swaps out any fragment already in the container; with add, fragments would stack
        // when the activity is recreated.
        ft.replace(R.id.settings, new SettingsFragment(), null);

        ft.commit();

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setTitle("Settings");
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish ();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // With rootKey null, the whole preference tree from the XML is shown, and values are
            // saved in the default shared preferences.
            setPreferencesFromResource(R.xml.main_settings_preferences, rootKey);
        }
    }
}
