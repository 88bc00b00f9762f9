package app.favourites.listeners;

import android.app.AlertDialog;
import android.view.View;

import c.a.b.q;
import c.a.b.u;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

/**
 * Failure callback for the streams request. The dialog offers retry, the system wireless settings,
 * or cancel.
 */
public class FavouritesErrorListener implements q.a_2 {
    public final FavouritesFragment fragment;

    public FavouritesErrorListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(u volleyError) {
        if(fragment.O()) {
            fragment.progressBar.setVisibility(View.GONE);
            // The message is kept in emptyMessage and uses the channels error string.
            fragment.emptyMessage = fragment.G(R.string.emadani_channels_error);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(fragment.l());
            builder1.setMessage(fragment.emptyMessage);
            builder1.setPositiveButton("RETRY", new FavouritesRetryListener(fragment));
            builder1.setNeutralButton("Wifi Settings", new FavouritesWifiSettingsListener(fragment));
            builder1.setNegativeButton("Cancel", new FavouritesDismissListener(fragment));
            builder1.show();
        }
    }
}
