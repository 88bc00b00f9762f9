/*
 * Shows an information screen with a toolbar back arrow and a version label. It also opens the web
 * address from R.string.eMadaniLiveWebURL in a Custom Tab whose toolbar uses the primary color.
 * Fade animations are applied on entry, on pause and around the Custom Tab launch.
 */
package com.melsaro.emadanilive;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

public class AppInfo extends AppCompatActivity {

    /**
     * Builds a Custom Tabs intent that uses one toolbar color for both the dark and light schemes.
     * It then launches the tab with fade animations on the way in and out.
     */
    public void OpenWeb (View view) {
        // Open the web URL
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

        // ORing in 0xFF000000 sets the alpha byte to full, so the toolbar color is always opaque.
        int color = ContextCompat.getColor(this, R.color.colorPrimary) | 0xFF000000;

        CustomTabColorSchemeParams colorSetup = new CustomTabColorSchemeParams.Builder().setToolbarColor(color).build();
        intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorSetup);
        intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorSetup);
        intentBuilder.setStartAnimations(this, R.anim.fadein, R.anim.nothing);

        intentBuilder.setExitAnimations(this, R.anim.nothing, R.anim.fadeout);
        CustomTabsIntent customTabsIntent = intentBuilder.build();

        String URLText = getString(R.string.eMadaniLiveWebURL);
        Uri webpage = Uri.parse(URLText);

        customTabsIntent.intent.setData(webpage);
        // Passing startAnimationBundle is what lets the start animations set above play when the
        // tab opens.
        startActivity(customTabsIntent.intent, customTabsIntent.startAnimationBundle);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Replaces the default transition into this screen with a fade-in.
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_app_info);

        //Create an object of the ToolBar item
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        //Set the method to show toolbar
        setSupportActionBar(toolbar);
        //Try to add a back Button
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up arrow are set only when a bar
        // exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.info));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Update the version text
        TextView versionText = findViewById(R.id.version);
        // The label is the localized "version" string followed by a fixed version number.
        versionText.setText(getString(R.string.version) + " 2.5.0");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the fade-out whenever this screen is left.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }

}
