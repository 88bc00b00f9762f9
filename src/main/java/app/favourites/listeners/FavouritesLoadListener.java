package app.favourites.listeners;

import com.android.volley.Response;

import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

import org.json.JSONObject;

/**
 * Success callback for the streams request.
 */
public class FavouritesLoadListener implements Response.Listener<JSONObject> {
    public final FavouritesFragment fragment;

    public FavouritesLoadListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        // This is recorded before the isAdded() check, which is repeated after parsing and before the
        // favourites are updated.
        fragment.dataLoaded = true;
        if(fragment.isAdded()) {
            fragment.parseStreams(response);
            if(fragment.isAdded()) {
                FavouritesFragment.updateFavourites(fragment);
            }
        }
    }
}
