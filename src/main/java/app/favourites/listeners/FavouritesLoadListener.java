package app.favourites.listeners;

import c.a.b.q;

import com.melsaro.emadanilive.ui.favourites.FavouritesFragment;

import org.json.JSONObject;

/**
 * Success callback for the streams request.
 */
public class FavouritesLoadListener implements q.b_2 {
    public final FavouritesFragment fragment;

    public FavouritesLoadListener(FavouritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Object o) {
        JSONObject ethosObject = (JSONObject) o;
        // This is recorded before the O() check. O() is tested again after parsing and before the
        // favourites are updated.
        fragment.dataLoaded = true;
        if(fragment.O()) {
            fragment.parseStreams(ethosObject);
            if(fragment.O()) {
                FavouritesFragment.updateFavourites(fragment);
            }
        }
    }
}
