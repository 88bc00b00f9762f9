/*
 * Copies the tapped favourite's stream details into shared preferences under keys ending in
 * "_to_play", then navigates to the player destination with no arguments. The chosen channel
 * therefore travels only through those preferences, not through navigation arguments.
 */
package app.favourites.listeners;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

import java.util.HashMap;

public class FavouriteItemClickListener implements AdapterView.OnItemClickListener {
    public final FavouritesFragment fragment;

    public FavouriteItemClickListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes filteredFavourites, so the adapter must show that same filtered
        // list. A key missing from the map puts null, which removes that preference.
        HashMap<String, String> item = fragment.filteredFavourites.get(position);
        //store user choice in Shared preferences
        SharedPreferences.Editor editor = fragment.preferences.edit();
        editor.putString("streamurl_to_play", item.get("streamurl"));
        editor.putString("streamname_to_play", item.get("streamname"));
        editor.putString("mountname_to_play", item.get("mountname"));
        editor.putString("location_to_play", item.get("location"));
        editor.putString("website_to_play", item.get("website"));
        editor.putString("recordingsurl_to_play", item.get("recordings_url"));
        editor.putString("donateurl_to_play", item.get("donate_url"));
        editor.putString("donate_message_to_play", item.get("donate_message"));
        editor.putString("salaah_times_url_to_play", item.get("salaah_times_url"));
        editor.putString("disable_subscription_to_play", item.get("disable_subscription"));
        editor.putString("ethos_to_play", item.get("ethos"));
        // apply() writes to disk later but updates the in-memory preferences at once, so a read
        // made after the navigation below already sees these values.
        editor.apply();
        androidx.navigation.Navigation.findNavController(view).navigate(R.id.navigation_player, null, null);
    }
}
