/*
 * Wireless-settings button of the favourites error dialog. It makes the progress bar visible again
 * and opens the system screen.
 */
package app.favourites.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

public class FavouritesWifiSettingsListener implements DialogInterface.OnClickListener {
    public final FavouritesFragment fragment;

    public FavouritesWifiSettingsListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.progressBar.setVisibility(View.VISIBLE);
        // ACTION_WIRELESS_SETTINGS opens the general wireless and network settings screen, not a
        // Wi-Fi-only page.
        final Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        fragment.startActivity(wifiSettingsIntent);
    }
}
