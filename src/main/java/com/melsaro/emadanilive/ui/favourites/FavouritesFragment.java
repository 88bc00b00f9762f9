/*
 * Shows the streams the user has starred, reloaded from a JSON feed on every resume and then every
 * 30 seconds while the fragment stays added. loadStreams clears the list and sends a Volley
 * request whose response and error callbacks are listener objects given this fragment.
 * parseStreams turns each entry of the feed's "mounts" array into a map of display strings and
 * keeps only the entries flagged as favourite in the "Settings" preferences. updateFavourites
 * filters that list by the toolbar search text and binds it to the ListView, or, when nothing is
 * starred, leaves the page or shows an alert. onCreateView must run before any load, because it
 * sets rootView, progressBar and preferences.
 */
package com.melsaro.emadanilive.ui.favourites;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import app.favourites.listeners.NavigateToChannelsListener;
import app.favourites.listeners.FavouriteItemClickListener;
import app.favourites.listeners.FavouritesLoadListener;
import app.favourites.listeners.FavouritesErrorListener;

import es.dmoral.toasty.Toasty;

import com.melsaro.emadanilive.AppInfo;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.SettingsMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends Fragment {

    /**
     * Assigned in onCreateView from the private "Settings" store; read for the per-mount
     * favourite, notification and autoplay keys and for the one-shot auto_open_favourites flag.
     */
    public SharedPreferences preferences;

    /**
     * Made visible at the start of every load and hidden only once a non-empty list has been
     * bound.
     */
    public ProgressBar progressBar;

    /**
     * Inflated layout, also used as the Volley context, for finding the list and for the
     * navigation controller lookup, so it must be set before loadStreams runs.
     */
    public View rootView;
    /**
     * Filled only when no favourites exist and the auto-open flag is off, just before the alert is
     * shown.
     */
    public String emptyMessage;

    /**
     * Reset to false at the start of each load; while false, search text changes are stored but do
     * not trigger a refilter.
     */
    public boolean dataLoaded;

    // The search view shown in the top-right of the toolbar
    public SearchView searchView = null;

    /**
     * Kept as a field so onOptionsItemSelected can attach the same listener again.
     */
    public SearchView.OnQueryTextListener queryListener;
    // The search query entered
    public String searchQuery;

    /**
     * One map per favourite stream, all built by parseStreams with the same keys; cleared at the
     * start of every load, so it is empty until a response has been parsed.
     */
    public final ArrayList<HashMap<String, String>> favourites = new ArrayList<>();
    /**
     * Subset of favourites whose stream name matches the search text; it backs the list adapter
     * and is rebuilt on each updateFavourites call.
     */
    public final ArrayList<HashMap<String, String>> filteredFavourites = new ArrayList<>();

    // index 0 = live, index 1 = live247, index 2 = onDemand, index 3 = offline
    public final int[] statusIcons = new int[]{R.drawable.ic_icon_livenow, R.drawable.ic_icon_live24x7, R.drawable.ic_icon_click_here, R.drawable.ic_icon_offline};

    // index 0 = subscribed, index 1 = unsubscribed
    public final int[] notificationIcons = new int[]{R.drawable.ic_notifications_black_24dp, 0};

    // index 0 = autoplay subscribed, index 1 = autoplay unsubscribed
    public final int[] autoplayIcons = new int[]{R.drawable.ic_repeat_black_24dp, 0};


    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    public final Handler handler = new Handler();

    // Periodically reloads the streams while the fragment is added
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the reload once the fragment is detached, since loadStreams calls getString
            // and needs a live view.
            if (isAdded()) {
                loadStreams();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops the 30-second cycle while paused; onResume restarts it through loadStreams.
        handler.removeCallbacks(refreshRunnable);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches at once and re-arms the timer.
        loadStreams();
    }

    /**
     * Starts one feed request and schedules the next one; the result arrives later through the
     * listener objects, not through a return value.
     */
    private void loadStreams() {
        // Get the collection through JSONParser
        progressBar.setVisibility(View.VISIBLE);
        // Clearing before the request keeps stale entries from the last poll out of the list and
        // out of the duplicate check in parseStreams.
        favourites.clear();

        dataLoaded = false;
        String jsonURL = getString(R.string.eMadaniStreamsJSONURL);
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, jsonURL, null, new FavouritesLoadListener(this), new FavouritesErrorListener(this));
        // Response caching is off and the queue cache is cleared so each poll reads current stream
        // statuses.
        jsObjRequest.setShouldCache(false);
        // A new request queue is built on every call, including the timed ones.
        RequestQueue queue = Volley.newRequestQueue(rootView.getContext());
        queue.getCache().clear();
        queue.add(jsObjRequest);

        // Removing before posting keeps at most one pending refresh; for example, pressing reload
        // 10 s after resume moves the next poll to 30 s after the press.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 30000);
    }

    /**
     * Reads each mount object, fills a map with every display key using empty or default strings
     * for absent values, derives icon ids from status and preferences, then appends the map to
     * favourites only if it is starred, visible and not debug-only.
     */
    public final void parseStreams(JSONObject json) {
        try {
            // A missing "mounts" array throws JSONException, caught below; any maps appended
            // before a failure stay in the list.
            JSONArray streams = json.getJSONArray("mounts");

            for (int i = 0; i < streams.length(); i++) {
                HashMap<String, String> map = new HashMap<>();

                JSONObject c = streams.getJSONObject(i);

                //Storing the Array of Data
                if (c.has("sname") && !c.getString("sname").isEmpty() && !(c.getString("sname").equals("null"))) {
                    // Trimmed here, while the other fields are stored as read.
                    map.put("streamname", c.getString("sname").trim());
                } else {
                    map.put("streamname", "");
                }

                // These keys stay empty when the mount name is missing, which skips every
                // preference lookup and keeps the entry out of favourites.
                String favouriteKey = "";
                String notificationKey = "";
                String autoplayKey = "";
                // The literal text "null", which is what getString gives for a JSON null, counts
                // as missing in this and the other field checks.
                if (c.has("mname") && !c.getString("mname").isEmpty() && !(c.getString("mname").equals("null"))) {
                    map.put("mountname", c.getString("mname"));
                    favouriteKey = "favourite_" + c.getString("mname");
                    notificationKey =  "emadanilive_notification_" + c.getString("mname");
                    autoplayKey =  "emadanilive_autoplay_" + c.getString("mname");
                } else {
                    map.put("mountname", "");
                }

                if (c.has("streamurl") && !c.getString("streamurl").isEmpty() && !(c.getString("streamurl").equals("null"))) {
                    map.put("streamurl", c.getString("streamurl"));
                } else if (c.has("mname") && !c.getString("mname").isEmpty() && !c.getString("mname").equals("null")) {
                    // With no explicit URL, the address is the configured base string followed by
                    // the mount name.
                    map.put("streamurl", getString(R.string.eMadaniStreamURL) + c.getString("mname"));
                } else {
                    map.put("streamurl", "");
                }


                if (c.has("location") && !c.getString("location").isEmpty() && !(c.getString("location").equals("null"))) {
                    map.put("location", c.getString("location"));
                } else {
                    map.put("location", "");
                }

                if (c.has("city") && !c.getString("city").isEmpty() && !(c.getString("city").equals("null"))) {
                    map.put("city", c.getString("city"));
                } else {
                    map.put("city", "");
                }

                if (c.has("country") && !c.getString("country").isEmpty() && !(c.getString("country").equals("null"))) {
                    map.put("country", c.getString("country"));
                } else {
                    map.put("country", "");
                }

                if (c.has("genre") && !c.getString("genre").isEmpty() && !(c.getString("genre").equals("null"))) {
                    map.put("genre", c.getString("genre"));
                } else {
                    // Unlike the other text fields, a missing genre defaults to "Other" rather
                    // than empty.
                    map.put("genre", "Other");
                }

                if (c.has("web_url") && !c.getString("web_url").isEmpty() && !(c.getString("web_url").equals("null"))) {
                    map.put("website", c.getString("web_url"));
                } else {
                    map.put("website", "");
                }

                if (c.has("rec_url") && !c.getString("rec_url").isEmpty() && !(c.getString("rec_url").equals("null"))) {
                    map.put("recordings_url", c.getString("rec_url"));
                } else {
                    map.put("recordings_url", "");
                }

                if (c.has("donate_url") && !c.getString("donate_url").isEmpty() && !(c.getString("donate_url").equals("null"))) {
                    map.put("donate_url", c.getString("donate_url"));
                } else {
                    map.put("donate_url", "");
                }

                if (c.has("donate_message") && !c.getString("donate_message").isEmpty() && !(c.getString("donate_message").equals("null"))) {
                    map.put("donate_message", c.getString("donate_message"));
                } else {
                    map.put("donate_message", "");
                }

                if (c.has("salaah_times_url") && !c.getString("salaah_times_url").isEmpty() && !(c.getString("salaah_times_url").equals("null"))) {
                    map.put("salaah_times_url", c.getString("salaah_times_url"));
                } else {
                    map.put("salaah_times_url", "");
                }


                // Matched case-insensitively, so "YES" also sets the "Sponsored" label the row
                // shows.
                if (c.has("sponsored") && c.getString("sponsored").toLowerCase().equals("yes")) {
                    map.put("sponsored", "Sponsored");
                } else {
                    map.put("sponsored", "");
                }

                // Normalised to exactly "Yes" or "No"; any value other than a case-insensitive
                // yes, or no key at all, gives "No".
                map.put("disable_subscription", c.has("disable_subscription") && c.getString("disable_subscription").toLowerCase().equals("yes") ? "Yes" : "No");

                if (c.has("ethos") && !c.getString("ethos").isEmpty() && !(c.getString("ethos").equals("null"))) {
                    map.put("ethos", c.getString("ethos"));
                } else {
                    map.put("ethos", "");
                }

                String stream_indicator;
                // Case-insensitive mapping: green gives Live with icon 0, red gives Offline with
                // icon 3, live24x7 gives icon 1, and any other or missing status falls to the
                // on-demand text with icon 2.
                if (c.has("sstatus") && c.getString("sstatus").toLowerCase().equals("green")) {
                    // Live
                    map.put("streamstatus", "Live");
                    stream_indicator = Integer.toString(statusIcons[0]);
                } else if (c.has("sstatus") && c.getString("sstatus").toLowerCase().equals("red")) {
                    // Offline
                    map.put("streamstatus", "Offline");
                    stream_indicator = Integer.toString(statusIcons[3]);
                } else if (c.has("sstatus") && c.getString("sstatus").toLowerCase().equals("live24x7")) {
                    // Live - 24x7
                    map.put("streamstatus", "Live 24x7");
                    stream_indicator = Integer.toString(statusIcons[1]);
                } else {
                    // On-Demand
                    map.put("streamstatus", "Click For More Info");
                    stream_indicator = Integer.toString(statusIcons[2]);
                }
                // Resource ids are stored as decimal text because every value in these maps is a
                // String for the SimpleAdapter.
                map.put("stream_indicator", stream_indicator);

                // Every row shown here is a favourite, so the same fixed value goes into each map.
                map.put("fav_indicator", "0");

                String notification_indicator;
                // Defaults to entry 1, resource id 0, i.e. no image; only a stored value exactly
                // "Subscribed" switches to the bell icon.
                notification_indicator = Integer.toString(notificationIcons[1]);

                if (!notificationKey.isEmpty() && preferences.getString(notificationKey, "").equals("Subscribed")) {
                    notification_indicator = Integer.toString(notificationIcons[0]);
                }
                map.put("notification_indicator", notification_indicator);


                String autoplay_indicator;
                autoplay_indicator = Integer.toString(autoplayIcons[1]);

                // Same rule as notifications, under the autoplay key.
                if (!autoplayKey.isEmpty() && preferences.getString(autoplayKey, "").equals("Subscribed")) {
                    autoplay_indicator = Integer.toString(autoplayIcons[0]);
                }
                map.put("autoplay_indicator", autoplay_indicator);

                // If this stream has been set as favorite then
                if (!favouriteKey.isEmpty() && preferences.getBoolean(favouriteKey, false)) {
                    // Only add visible, non-debug streams that are not already in the list
                    if (c.has("android_visible")) {
                        // The visibility value must be exactly "1"; entries without
                        // android_visible are never added, and a case-insensitive debug_only of
                        // yes excludes them.
                        if (c.getString("android_visible").equals("1")  && (!c.has("debug_only") || !(c.getString("debug_only").toLowerCase().equals("yes")))) {
                            // Duplicates are found by searching the text form of the whole list
                            // for the text form of this map, so a map already present with equal
                            // content is skipped.
                            if (!(String.valueOf(favourites).contains(String.valueOf(map)))) {
                                favourites.add(map);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Log any JSON exceptions here
            Log.e("JsonParser", "unexpected JSON exception", e);
            // Show a toast with the error
            Toasty.error(requireActivity(), "Error: " + e, Toast.LENGTH_LONG, true).show();
        } catch (Exception e) {
            // Log any exceptions here
            Log.e("JsonParser", "unexpected exception", e);
            // Show a toast with the error
            Toasty.error(requireActivity(), "Error: " + e, Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Required so the framework calls onCreateOptionsMenu for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the 'onCreate' method of the superclass
        super.onCreate(savedInstanceState);

        // Tell the app that fragment should add items to the options menu (toolbar)
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Inflate and attach the menu and all its items to the options menu
        inflater.inflate(R.menu.menu_channels, menu);

        // Find the search menuItem by ID
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Get system's search service to provide search functionality
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            // Configure the search menuItem
            searchView = (SearchView) searchItem.getActionView();
            // Maximum width lets the expanded search field span the whole toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
        }

        // Checks the field, not the local item, so with no search item the field keeps its earlier
        // value (null initially) and the setup is skipped.
        if (searchView != null) {
            // Search menuItem is not null. So, configure it
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

            // Filter the favourites whenever the search query changes
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);

                    // Returning false leaves submit handling to the SearchView's default action,
                    // set up from the searchable info above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    // Stored even before data arrives, so the next updateFavourites applies it.
                    searchQuery = newText;

                    // If all stations from JSON URL have already been imported...
                    if (dataLoaded) {
                        // ...then filter out the stations based on the new search query
                        updateFavourites(FavouritesFragment.this);
                    }
                    // True marks the text change as handled by this listener.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws if the host activity has no support action bar, and the cast needs an
        // AppCompatActivity host.
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setTitle("Favourites");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favourites, container, false);

        preferences = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);

        progressBar = rootView.findViewById(R.id.progressBar);
        // Return the fragment's root view
        return rootView;
    }

    /**
     * Static and driven entirely through the passed fragment's fields; the empty branch never
     * hides the progress bar, while the non-empty branch filters, hides it and binds the list.
     */
    public static void updateFavourites(FavouritesFragment fragment) {

        if (fragment.favourites.isEmpty()) {

            SharedPreferences.Editor editor;

            // The flag is consumed once: it is cleared, then the favourites destination is popped
            // inclusively and the channels destination opened, so an auto-open with no favourites
            // goes straight to channels instead of the alert.
            if (fragment.preferences.getBoolean("auto_open_favourites", false)) {

                editor = fragment.preferences.edit();
                editor.putBoolean("auto_open_favourites", false);
                editor.apply();

                Navigation.findNavController(fragment.rootView).popBackStack(R.id.navigation_favourites, true);
                Navigation.findNavController(fragment.rootView).navigate(R.id.navigation_channels, null, null);

            } else {

                // If no streams to show in Favorites then show an alert dialog to inform the user
                fragment.emptyMessage = "No favourites set. Please add channels to favourites to use this page.\n\n" + "Use the star button on the player page to add a channel to favourites.";

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setMessage(fragment.emptyMessage);
                // Not cancelable, so the user must press OK, whose handler is the
                // navigate-to-channels listener.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new NavigateToChannelsListener(fragment));
                builder.show();
            }
        } else {
            // Rebuilt from scratch so earlier filter results never linger.
            fragment.filteredFavourites.clear();

            // Iterate over all the streams...
            for (int i = 0; i < fragment.favourites.size(); i++) {

                // Matching is a case-insensitive substring test on the stream name, e.g. query
                // "one" keeps "Radio One"; requireNonNull holds because parseStreams always puts a
                // streamname.
                HashMap<String, String> map = fragment.favourites.get(i);

                // ...and if there is no search query or the stream name contains it...
                if (fragment.searchQuery == null || fragment.searchQuery.isEmpty() ||
                        Objects.requireNonNull(map.get("streamname")).toLowerCase().contains(fragment.searchQuery.toLowerCase())
                ) {

                    // ...then add those streams to a new ArrayList
                    fragment.filteredFavourites.add(map);
                }
            }

            // Skips binding once detached, where getContext would be null.
            if (fragment.isAdded()) {
                // The key and view-id arrays pair by position: streamname to its text view,
                // stream_indicator to the status image, and so on through the autoplay icon.
                ListView simpleList = fragment.rootView.findViewById(R.id.user_list);

                // Create the adapter for the list view using the filtered favourites and the station_row layout
                SimpleAdapter arrayAdapter = new SimpleAdapter(fragment.getContext(), fragment.filteredFavourites, R.layout.station_row, new String[]{"streamname", "stream_indicator", "genre", "sponsored", "fav_indicator", "notification_indicator", "autoplay_indicator"}, new int[]{R.id.streamname, R.id.streamstatus, R.id.genre, R.id.sponsored, R.id.favIcon, R.id.notificationsIcon, R.id.autoplayIcon});

                // The list of streams is now loaded
                fragment.progressBar.setVisibility(View.GONE);

                simpleList.setAdapter(arrayAdapter);
                // The click handler gets the fragment so it can read the filtered rows the adapter
                // shows.
                simpleList.setOnItemClickListener(new FavouriteItemClickListener(fragment));
            }
        }
    }

    /**
     * Every branch returns false, so the item event is not consumed here and other handlers still
     * receive it.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Get the ID of the selected option in the toolbar
        int item_id = item.getItemId();

        // If the selected option is the Search option then...
        if (item_id == R.id.action_search) {

            return false;

        } else if (item_id == R.id.reload_btn) {
            // If the reload button was pressed then reload all the streams
            loadStreams();
            // A manual reload also resets the 30-second timer.
            return false;

        } else if (item_id == R.id.settings) {

            startActivity(new Intent(getContext(), SettingsMain.class));
            return false;

        } else if (item_id == R.id.app_info) {

            startActivity(new Intent(getContext(), AppInfo.class));
            return false;
        }

        // Else the selected option is not the Search option, re-add configuration for the "Search" menu item
        searchView.setOnQueryTextListener(queryListener);

        // Finally, return the result
        return false;
    }
}
