package app.favourites.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

/**
 * Retry button of the favourites error dialog. The retry is handed to fragment.onResume().
 */
public class FavouritesRetryListener implements DialogInterface.OnClickListener {
    public final FavouritesFragment fragment;

    public FavouritesRetryListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onResume();
    }
}
