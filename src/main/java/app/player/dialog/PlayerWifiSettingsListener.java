package app.player.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

/**
 * Wireless settings button of the player error dialog. It opens the system settings screen through
 * fragment.startActivity.
 */
public class PlayerWifiSettingsListener implements DialogInterface.OnClickListener {
    public final PlayerFragment fragment;

    public PlayerWifiSettingsListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
