/*
 * Downloads a JSON channel list, turns each visible entry of its "mounts" array into a string map,
 * and shows the entries in a ListView filtered by region and by search text. onResume drives every
 * load: it empties the list, sends an uncached Volley GET whose load and error listeners are built
 * with this fragment, and reschedules refreshTask so the load repeats every 30 seconds while the
 * fragment is resumed. parseChannels fills allChannels and regions, and refreshList builds
 * filteredChannels from them using selectedRegion and query, then binds them through a
 * SimpleAdapter. The region choice and the tapped station are passed on through the "Settings"
 * preferences, and a tap on a row navigates to the player destination.
 */
package com.melsaro.emadanilive.ui.channels;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.channels.listeners.ChannelsErrorListener;
import app.channels.listeners.ChannelsLoadListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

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

public class ChannelsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    public View rootView;
    public SharedPreferences preferences;
    public ProgressBar progressBar;

    public SearchView searchView = null;

    /**
     * allChannels holds every station kept by parseChannels. filteredChannels is the subset bound
     * to the list, and row click positions index into it.
     */
    public final ArrayList<HashMap<String, String>> allChannels = new ArrayList<>();
    public final ArrayList<HashMap<String, String>> filteredChannels = new ArrayList<>();
    /**
     * Distinct non-empty city values, in the order first seen, rebuilt on each parse.
     * onItemSelected uses a selector position as an index into this list.
     */
    public final ArrayList<String> regions = new ArrayList<>();

    /**
     * Guards the search listener: onResume sets this to false, so typing during a reload does not
     * rebuild the list from the emptied allChannels.
     */
    public boolean dataLoaded;

    public String query;
    public String selectedRegion;

    public SearchView.OnQueryTextListener queryListener;

    public String errorMessage;

    /**
     * The index order matters to parseChannels: 0 for "green" (Live), 1 for "live24x7", 2 for a
     * missing or unknown status, and 3 for "red" (Offline).
     */
    public final int[] streamStatusIcons = {
            R.drawable.ic_icon_livenow,
            R.drawable.ic_icon_live24x7,
            R.drawable.ic_icon_click_here,
            R.drawable.ic_icon_offline
    };

    /**
     * Index 0 is the icon shown when the favourite flag is set. Index 1 is 0, and once it is
     * stored as the string "0" SimpleAdapter sets image resource 0, which leaves the icon empty.
     * The notification and autoplay arrays below follow the same pattern.
     */
    public final int[] favouriteIcons = {
            R.drawable.ic_star_black_24dp,
            0
    };

    public final int[] notificationIcons = {
            R.drawable.ic_notifications_black_24dp,
            0
    };

    public final int[] autoplayIcons = {
            R.drawable.ic_repeat_black_24dp,
            0
    };

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment,
     * which here is the main thread, so refreshTask runs on the UI thread.
     */
    public final Handler handler = new Handler();

    /**
     * The guarded call keeps the reload loop going, because onResume posts this task again each time. onPause
     * removes it.
     */
    public final Runnable refreshTask = new Runnable() {
        public void run() {
            if (isAdded()) {
                onResume();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The cast requires the host activity to be an AppCompatActivity.
        ActionBar supportActionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
        // requireNonNull throws when the host activity has no support action bar.
        Objects.requireNonNull(supportActionBar).setTitle("eMadani Live");

        rootView = inflater.inflate(R.layout.fragment_channels, container, false);
        preferences = requireActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);

        progressBar = rootView.findViewById(R.id.progressBar);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("auto_open_favourites", false);
        editor.apply();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_channels, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchMenuItem != null) {
            // The view is kept in a field because onOptionsItemSelected attaches queryListener to
            // it again.
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setMaxWidth(Integer.MAX_VALUE);
        }
        if (searchView != null) {
            // Links the SearchView to the searchable configuration declared for the host
            // activity's component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);

                    // return false since not handled
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    // The query is kept even before data has loaded, so the next refreshList still
                    // applies it.
                    query = newText;
                    if (dataLoaded) {
                        refreshList();
                    }
                    // Returning true marks the text change as handled by this listener.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                return false;
            case R.id.reload_btn:
                // Reload reuses onResume, which fetches the list again and restarts the 30-second
                // timer.
                onResume();
                return false;
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsMain.class));
                return false;
            case R.id.app_info:
                startActivity(new Intent(getActivity(), AppInfo.class));
                return false;
            default:
                break;
        }

        // Reached only for menu items not handled above; it attaches the query listener to the
        // SearchView again.
        searchView.setOnQueryTextListener(queryListener);

        // If we got here, the user's action was not recognized.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is used as an index into regions, so the selector's entries must follow
        // that list's order.
        selectedRegion = regions.get(position);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selectedRegion", selectedRegion);
        editor.apply();

        // The choice is saved even before the first load, and onResume reads it back then.
        if (!allChannels.isEmpty()) {
            refreshList();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Falls back to the all_regions string, which refreshList treats as no region filter.
        selectedRegion = getString(R.string.all_regions);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selectedRegion", selectedRegion);
        editor.apply();

        if (!allChannels.isEmpty()) {
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the automatic reload while the fragment is not resumed; the next onResume posts it
        // again.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        progressBar.setVisibility(View.VISIBLE);

        // Emptying allChannels here makes onItemSelected and onNothingSelected skip refreshList
        // until new data fills the list.
        allChannels.clear();
        dataLoaded = false;

        // Reads the region saved by onItemSelected or onNothingSelected, or the empty value
        // written at app launch. An empty value applies no region filter.
        selectedRegion = preferences.getString("selectedRegion", "");

        // query online json string for station urls
        String channelsStr = getString(R.string.eMadaniStreamsJSONURL);
        // A new request queue is created on every call; the cache clear and setShouldCache(false)
        // make each load go to the network rather than reuse an earlier response.
        RequestQueue queue = Volley.newRequestQueue(rootView.getContext());

        // clear the Volley cache that will force grabbing fresh JSON string
        queue.getCache().clear();

        // The URL comes from the eMadaniStreamsJSONURL string resource. The success and error
        // listeners are given this fragment, so they can reach its public fields and methods.
        Request<JSONObject> channelsJsonObjRequest = new JsonObjectRequest(Request.Method.GET, channelsStr, null, new ChannelsLoadListener(this), new ChannelsErrorListener(this));

        // disable caching for the request
        channelsJsonObjRequest.setShouldCache(false);
        queue.add(channelsJsonObjRequest);

        // restart the new timer/task
        handler.removeCallbacks(refreshTask);
        // 30000 ms is 30 seconds. Removing any pending task first keeps only one queued, even when
        // onResume is called by reload, by the retry button or by refreshTask itself.
        handler.postDelayed(refreshTask, 30000);
    }

    /**
     * Shows errorMessage, so the caller must set it first, as refreshList does for an empty list.
     * RETRY starts a new load through onResume.
     */
    public final void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage);
        builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onResume();
            }
        });

        builder.setNeutralButton("Wifi Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Shows the progress bar before leaving for the wireless settings screen. On
                // return the fragment resumes, and onResume fetches the list again.
                progressBar.setVisibility(View.VISIBLE);
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Adds each kept entry of "mounts" to allChannels. It clears only regions, since onResume
     * empties allChannels. A field that is missing, empty or the literal text "null" becomes a
     * default, which for most fields is "". Any exception ends the loop, is logged and shown as a
     * toast, and stations already added stay in the list.
     */
    public final void parseChannels(JSONObject json) {
        try {
            // clear the regions list
            regions.clear();
            String favouriteKey;
            String notificationKey;
            String autoplayKey;
            String value;
            String displayIcon;
            JSONArray stations = json.getJSONArray("mounts");
            for (int i = 0; i < stations.length(); i++) {
                HashMap<String, String> station = new HashMap<>();
                JSONObject rec = stations.getJSONObject(i);
                // Only the stream name is trimmed; the other fields are stored as received.
                if( rec.has("sname") && !rec.getString("sname").isEmpty() && !rec.getString("sname").equals("null") ) {
                    value = rec.getString("sname").trim();
                    station.put("streamname", value);
                }
                else {
                    station.put("streamname", "");
                }
                // The mount name also builds the preference keys. For example, mname "abc" gives
                // "favourite_abc", "emadanilive_notification_abc" and "emadanilive_autoplay_abc".
                // Without a mount name the keys are empty and the three indicators stay blank.
                if( rec.has("mname") && !rec.getString("mname").isEmpty() && !rec.getString("mname").equals("null") ) {
                    value = rec.getString("mname");
                    station.put("mountname", value);
                    favouriteKey = "favourite_" + value;
                    notificationKey = "emadanilive_notification_" + rec.getString("mname");
                    autoplayKey = "emadanilive_autoplay_" + rec.getString("mname");
                }
                else {
                    station.put("mountname", "");
                    favouriteKey = "";
                    notificationKey = "";
                    autoplayKey = "";
                }
                if( rec.has("streamurl") && !rec.getString("streamurl").isEmpty() && !rec.getString("streamurl").equals("null") ) {
                    value = rec.getString("streamurl");
                    station.put("streamurl", value);
                }
                else {
                    // With no streamurl, the URL is built by appending the mount name to the
                    // eMadaniStreamURL string resource. With neither value it is "".
                    if( rec.has("mname") && !rec.getString("mname").isEmpty() && !rec.getString("mname").equals("null") ) {
                        value = getString(R.string.eMadaniStreamURL) + rec.getString("mname");
                        station.put("streamurl", value);
                    }
                    else {
                        station.put("streamurl", "");
                    }
                }
                if( rec.has("location") && !rec.getString("location").isEmpty() && !rec.getString("location").equals("null") ) {
                    value = rec.getString("location");
                    station.put("location", value);
                }
                else {
                    station.put("location", "");
                }
                if( rec.has("city") && !rec.getString("city").isEmpty() && !rec.getString("city").equals("null") ) {
                    value = rec.getString("city");
                    station.put("city", value);
                }
                else {
                    station.put("city", "");
                }
                if( rec.has("country") && !rec.getString("country").isEmpty() && !rec.getString("country").equals("null") ) {
                    value = rec.getString("country");
                    station.put("country", value);
                }
                else {
                    station.put("country", "");
                }
                if( rec.has("genre") && !rec.getString("genre").isEmpty() && !rec.getString("genre").equals("null") ) {
                    value = rec.getString("genre");
                    station.put("genre", value);
                }
                else {
                    // Unlike the other text fields, a missing genre defaults to "Other" rather
                    // than "".
                    station.put("genre", "Other");
                }
                if( rec.has("web_url") && !rec.getString("web_url").isEmpty() && !rec.getString("web_url").equals("null") ) {
                    value = rec.getString("web_url");
                    station.put("website", value);
                }
                else {
                    station.put("website", "");
                }
                if( rec.has("rec_url") && !rec.getString("rec_url").isEmpty() && !rec.getString("rec_url").equals("null") ) {
                    value = rec.getString("rec_url");
                    station.put("recordings_url", value);
                }
                else {
                    station.put("recordings_url", "");
                }
                if( rec.has("donate_url") && !rec.getString("donate_url").isEmpty() && !rec.getString("donate_url").equals("null") ) {
                    value = rec.getString("donate_url");
                    station.put("donate_url", value);
                }
                else {
                    station.put("donate_url", "");
                }
                if( rec.has("donate_message") && !rec.getString("donate_message").isEmpty() && !rec.getString("donate_message").equals("null") ) {
                    value = rec.getString("donate_message");
                    station.put("donate_message", value);
                }
                else {
                    station.put("donate_message", "");
                }
                if( rec.has("salaah_times_url") && !rec.getString("salaah_times_url").isEmpty() && !rec.getString("salaah_times_url").equals("null") ) {
                    value = rec.getString("salaah_times_url");
                    station.put("salaah_times_url", value);
                }
                else {
                    station.put("salaah_times_url", "");
                }
                // Only a case-insensitive "yes" marks the station; the row then shows the text
                // "Sponsored", and any other value shows nothing.
                if( rec.has("sponsored") && rec.getString("sponsored").toLowerCase().equals("yes") ) {
                    station.put("sponsored", "Sponsored");
                }
                else {
                    station.put("sponsored", "");
                }
                // Any value other than a case-insensitive "yes", or no value at all, becomes "No".
                if( rec.has("disable_subscription") && rec.getString("disable_subscription").toLowerCase().equals("yes")) {
                    station.put("disable_subscription", "Yes");
                }
                else {
                    station.put("disable_subscription", "No");
                }
                if( rec.has("ethos") && !rec.getString("ethos").isEmpty() && !rec.getString("ethos").equals("null") ) {
                    value = rec.getString("ethos");
                    station.put("ethos", value);
                }
                else {
                    station.put("ethos", "");
                }
                // The status match ignores case. A missing or unrecognised status becomes "Click
                // For More Info" with icon index 2.
                if( rec.has("sstatus") && rec.getString("sstatus").toLowerCase().equals("green") ) {
                    value = "Live";
                    station.put("streamstatus", value);
                    displayIcon = Integer.toString(streamStatusIcons[0]);
                }
                else if( rec.has("sstatus") && rec.getString("sstatus").toLowerCase().equals("red") ) {
                    value = "Offline";
                    station.put("streamstatus", value);
                    displayIcon = Integer.toString(streamStatusIcons[3]);
                }
                else if( rec.has("sstatus") && rec.getString("sstatus").toLowerCase().equals("live24x7") ) {
                    value = "Live 24x7";
                    station.put("streamstatus", value);
                    displayIcon = Integer.toString(streamStatusIcons[1]);
                }
                else {
                    value = "Click For More Info";
                    station.put("streamstatus", value);
                    displayIcon = Integer.toString(streamStatusIcons[2]);
                }
                // Icon resource ids are stored as strings because every value in the row map is a
                // String. SimpleAdapter turns them back into image resources.
                station.put("stream_indicator", displayIcon);
                // Each indicator is first set to the blank icon and replaced only when its
                // preference is on. The favourite is a boolean preference, while notification and
                // autoplay are string preferences equal to "Subscribed".
                displayIcon = Integer.toString(favouriteIcons[1]);
                station.put("fav_indicator", displayIcon);
                if (!favouriteKey.isEmpty()) {
                    if (preferences.getBoolean(favouriteKey, false)) {
                        displayIcon = Integer.toString(favouriteIcons[0]);
                        station.put("fav_indicator", displayIcon);
                    }
                }
                displayIcon = Integer.toString(notificationIcons[1]);
                station.put("notification_indicator", displayIcon);
                if (!notificationKey.isEmpty()) {
                    if (preferences.getString(notificationKey, "").equals("Subscribed")) {
                        displayIcon = Integer.toString(notificationIcons[0]);
                        station.put("notification_indicator", displayIcon);
                    }
                }
                displayIcon = Integer.toString(autoplayIcons[1]);
                station.put("autoplay_indicator", displayIcon);
                if (!autoplayKey.isEmpty()) {
                    if (preferences.getString(autoplayKey, "").equals("Subscribed")) {
                        displayIcon = Integer.toString(autoplayIcons[0]);
                        station.put("autoplay_indicator", displayIcon);
                    }
                }
                // A station is kept only when android_visible is exactly "1" and debug_only is not
                // "yes" in any case.
                if (rec.has("android_visible") && rec.getString("android_visible").equals("1")) {
                    if ( !rec.has("debug_only") || !rec.getString("debug_only").toLowerCase().equals("yes") ) {
                        // Duplicates are found by text: the station is skipped when its printed
                        // map appears inside the printed list, which happens when a station with
                        // the same fields is already there.
                        if( !String.valueOf(allChannels).contains(String.valueOf(station)) ) {
                            allChannels.add(station);
                            value = station.get("city");
                            if (value != null) {
                                if (!value.isEmpty()) {
                                    if (!regions.contains(value)) {
                                        // A region is added only for kept stations with a
                                        // non-empty city, and each city appears at most once.
                                        regions.add(value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            Log.e("JsonParser", "unexpected JSON exception", ex);
            // The toast includes the exception text, so the user sees the parse failure even
            // though the load itself succeeded.
            Toasty.error(requireActivity(), "Error: " + ex, Toast.LENGTH_LONG, true).show();
        }
        catch(Exception ex) {
            Log.e("JsonParser", "unexpected exception", ex);
            Toasty.error(requireActivity(), "Error: " + ex, Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Rebuilds filteredChannels from allChannels and rebinds the list. When allChannels is empty
     * it sets no_channels_error and shows the error dialog instead.
     */
    public final void refreshList() {

        if (allChannels.isEmpty()) {
            errorMessage = getString(R.string.no_channels_error);
            showErrorDialog();
        }
        else {
            filteredChannels.clear();
            for (int k = 0; k < allChannels.size(); k++) {
                HashMap<String, String> station = allChannels.get(k);

                // first filter by the currently selected region
                if (selectedRegion != null && !selectedRegion.isEmpty()) {

                    // The all_regions value skips this filter. Otherwise the match ignores case,
                    // so a saved "xyz" keeps a station whose city is "Xyz".
                    if ( !selectedRegion.equals(getString(R.string.all_regions)) ) {
                        String value = station.get("city");
                        // parseChannels puts a "city" key into every station, so this check holds
                        // for every parsed row.
                        Objects.requireNonNull(value);
                        if (!value.toLowerCase().equals(selectedRegion.toLowerCase())) {
                            continue;
                        }
                    }
                }

                // second filter by the user query
                if (query != null && !query.isEmpty()) {
                    String value = station.get("streamname");
                    Objects.requireNonNull(value);
                    // The search is a case-insensitive substring match on the stream name; for
                    // example, query "ab" keeps a station named "Cabin".
                    if (!value.toLowerCase().contains(query.toLowerCase())) {
                        continue;
                    }
                }

                filteredChannels.add(station);
            }

            // Skips view work when the fragment is no longer attached to an activity, because
            // getActivity would then be null.
            if (isAdded()) {
                // Update the displayed channels list
                ListView listViewCV = rootView.findViewById(R.id.user_list);
                // Keys and view ids pair by position, for example "stream_indicator" with
                // R.id.streamstatus and "fav_indicator" with R.id.favIcon.
                SimpleAdapter adapterCV = new SimpleAdapter(
                        getActivity(),
                        filteredChannels,
                        R.layout.station_row,
                        new String[]{"streamname", "stream_indicator", "genre", "sponsored", "fav_indicator", "notification_indicator", "autoplay_indicator"},
                        new int[]{R.id.streamname, R.id.streamstatus, R.id.genre, R.id.sponsored, R.id.favIcon, R.id.notificationsIcon, R.id.autoplayIcon}
                );
                listViewCV.setAdapter(adapterCV);
                // In this class, only a successful bind hides the progress bar; the error dialog
                // path leaves it showing.
                progressBar.setVisibility(View.GONE);

                listViewCV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View myview, int position, long mylng) {
                        // The position indexes filteredChannels, the same list the adapter was
                        // built from. The listener is set again on each refresh, so it always uses
                        // the current list.
                        HashMap<String, String> station = filteredChannels.get(position);

                        SharedPreferences.Editor editor = preferences.edit();
                        // Copies the tapped station into the "_to_play" keys, so the selection is
                        // already in preferences when the player destination opens.
                        editor.putString("streamurl_to_play", station.get("streamurl"));
                        editor.putString("streamname_to_play", station.get("streamname"));
                        editor.putString("mountname_to_play", station.get("mountname"));

                        editor.putString("location_to_play", station.get("location"));
                        editor.putString("website_to_play", station.get("website"));
                        editor.putString("recordingsurl_to_play", station.get("recordings_url"));

                        editor.putString("donateurl_to_play", station.get("donate_url"));
                        editor.putString("donate_message_to_play", station.get("donate_message"));

                        editor.putString("salaah_times_url_to_play", station.get("salaah_times_url"));

                        editor.putString("disable_subscription_to_play", station.get("disable_subscription"));

                        editor.putString("ethos_to_play", station.get("ethos"));
                        editor.apply();

                        // No arguments are passed; the station details travel only through the
                        // preferences written above.
                        Navigation.findNavController(myview).navigate(R.id.navigation_player, null, null);
                    }
                });
            }
        }
    }
}
