/*
 * Cancel button of the favourites error dialog. It only dismisses the dialog, and it does not keep
 * the fragment passed in.
 */
package app.favourites.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

public class FavouritesDismissListener implements DialogInterface.OnClickListener {
    public FavouritesDismissListener(FavouritesFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
