/*
 * Failure callback for a Volley request of the favourites screen. While the fragment is attached,
 * it hides the progress bar and shows a dialog. Its three buttons hand off to the retry,
 * wireless-settings and dismiss listeners.
 */
package app.favourites.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

public class FavouritesErrorListener implements Response.ErrorListener {
    public final FavouritesFragment fragment;

    public FavouritesErrorListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // When the fragment is detached this skips all UI work, because getString would throw and
        // no context is available for the dialog.
        if(fragment.isAdded()) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.emptyMessage = fragment.getString(R.string.emadani_channels_error);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(fragment.getContext());
            builder1.setMessage(fragment.emptyMessage);
            builder1.setPositiveButton("RETRY", new FavouritesRetryListener(fragment));
            builder1.setNeutralButton("Wifi Settings", new FavouritesWifiSettingsListener(fragment));
            builder1.setNegativeButton("Cancel", new FavouritesDismissListener(fragment));
            builder1.show();
        }
    }
}
