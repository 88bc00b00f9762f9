/*
 * Dialog button that leaves the favourites screen for the channels screen.
 */
package app.favourites.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

public class NavigateToChannelsListener implements DialogInterface.OnClickListener {
    public final FavouritesFragment fragment;

    public NavigateToChannelsListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Popping navigation_favourites inclusively removes it before navigating, so Back from
        // channels does not return here.
        androidx.navigation.Navigation.findNavController(fragment.rootView).popBackStack(R.id.navigation_favourites, true);
        androidx.navigation.Navigation.findNavController(fragment.rootView).navigate(R.id.navigation_channels, null, null);
    }
}
