package com.melsaro.emadanilive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import b.b.c.j;

/**
 * About screen: shows the app version and opens the eMadaniLiveWebURL page.
 */
public class AppInfo extends j {

    public void OpenWeb (View view) {
        // Open the web URL
        b.d.a.b_2.a_2 no_name_needed = new b.d.a.b_2.a_2();

        // ORing with 0xFF000000 forces full alpha, so the color is always opaque.
        Integer color = Integer.valueOf(b.i.d.a_2.a(this, R.color.colorPrimary) | 0xFF000000);

        b.d.a.a_2 colorSetup = new b.d.a.a_2(color, null, null, null);
        no_name_needed.b(2, colorSetup);
        no_name_needed.b(1, colorSetup);
        no_name_needed.c(this, R.anim.fadein, R.anim.nothing);

        no_name_needed.c(this, R.anim.nothing, R.anim.fadeout);
        b.d.a.b_2 customTabsIntent = no_name_needed.a();

        String URLText = getString(R.string.eMadaniLiveWebURL);
        Uri webpage = Uri.parse(URLText);

        // The page address comes from a string resource and is set as the intent data before
        // launch.
        customTabsIntent.a.setData(webpage);
        Intent intent = customTabsIntent.a;
        Bundle bundle = customTabsIntent.b;
        Object obj = b.i.d.a_2.a;
        startActivity(intent, bundle);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fades in on entry; onPause pairs this with a fade out.
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_app_info);

        //Create an object of the ToolBar item
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        //Set the method to show toolbar
        O(toolbar);
        //Try to add a back Button
        b.b.c.a_2 actionBar = K();
        if (actionBar != null) {
            actionBar.o(getString(R.string.info));
            actionBar.m(true);
        }
        // Update the version text
        TextView versionText = (TextView) findViewById(R.id.version);
        // The version number is a literal here and must be updated by hand with each release.
        versionText.setText(getString(R.string.version) + " 2.5.0");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow; it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs whenever the screen leaves the foreground, so opening the web page also uses
        // the fade out.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }

}
