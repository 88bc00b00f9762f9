/*
 * Handles the text returned by the stream status check. If the response names the current mount,
 * playback starts through the fragment. If not, it shows an offline message, clears playbackState
 * and schedules autoplayRunnable to try again.
 */
package app.player.dialog;

import com.android.volley.Response;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class PlayerStatusListener implements Response.Listener<String> {
    public final PlayerFragment fragment;

    public PlayerStatusListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(String response) {
        if (fragment.isAdded()) {
            // Both the response and the mount name are lower-cased, but the resource string is
            // not, so it must already be lowercase to match. For mount "Abc" the search is a
            // quote, the resource text, "abc" and a closing quote, so a longer mount name that
            // starts with "abc" does not match.
            String searchText = "\"" + fragment.getString(R.string.eMadaniStreamURLStatusCheck) + fragment.mountName.toLowerCase() + "\"";
            if (response.toLowerCase().contains(searchText)) {
                fragment.startServicePlayback();
            } else {
                fragment.showStatusMessage(fragment.getString(R.string.currently_offline));
                fragment.playbackState = "";
                // 20000 ms is 20 seconds before the next attempt.
                fragment.autoplayHandler.postDelayed(fragment.autoplayRunnable, 20000L);
            }
        }
    }
}
