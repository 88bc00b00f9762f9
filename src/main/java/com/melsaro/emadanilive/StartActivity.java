/*
 * Acts as a launch screen that never stays visible. On a first run it stores a device identifier
 * and its type in the "Settings" preferences. On every launch it clears the saved region, opens
 * MainActivity and finishes itself.
 */
package com.melsaro.emadanilive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class StartActivity extends AppCompatActivity {
    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enter the fade in animation
        overridePendingTransition(R.anim.fadein, R.anim.nothing);

        setContentView(R.layout.activity_start);
        preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // generate PseudoDeviceID if does not exist - First-Ever Launch of App
        String pseudoDeviceID = preferences.getString("DeviceID", "");
        // An empty value means no identifier has been stored yet. Once one is written it is kept
        // across launches, so this block runs only while "DeviceID" is missing or empty.
        if (pseudoDeviceID.isEmpty()) {
            long pseudoUniqueID = UUID.randomUUID().getMostSignificantBits();
            // Draws again until the most significant 64 bits are non-negative, so that
            // Long.toString in base 16 yields plain hex with no leading minus sign.
            while(pseudoUniqueID < 0) {
                pseudoUniqueID = UUID.randomUUID().getMostSignificantBits();
            }

            String pseudoDeviceIdUUID = Long.toString(pseudoUniqueID, 16);
            String pseudoDeviceIdSecureAndroidID = pseudoDeviceIdUUID;
            // On API 26 and above the secure ANDROID_ID replaces the random hex; below that the
            // random hex is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pseudoDeviceIdSecureAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            // A null or empty ANDROID_ID falls back to the random hex, so a non-empty value is
            // always stored.
            if (pseudoDeviceIdSecureAndroidID == null) {
                pseudoDeviceIdSecureAndroidID = pseudoDeviceIdUUID;
            }
            if (pseudoDeviceIdSecureAndroidID.isEmpty()) {
                pseudoDeviceIdSecureAndroidID = pseudoDeviceIdUUID;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DeviceID", pseudoDeviceIdSecureAndroidID);
            // The type is found by comparing the stored value with the random hex, so it is "UUID"
            // whenever the fallback was used.
            if(pseudoDeviceIdSecureAndroidID.equals(pseudoDeviceIdUUID)) {
                editor.putString("DeviceID_Type", "UUID");
            }
            else {
                editor.putString("DeviceID_Type", "SecureAndroidID");
            }
            editor.apply();
        }

        // reset the region setting on every launch
        SharedPreferences.Editor editor = preferences.edit();
        // An empty region makes ChannelsFragment apply no region filter until the user picks one.
        editor.putString("selectedRegion", "");
        editor.apply();

        // start the MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // close this activity
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // enter the fade out animation
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }
}
