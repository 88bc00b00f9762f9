/*
 * Lists the archived recordings of one stream, lets the user narrow them down and opens the chosen
 * one for playback. onCreate reads the stream from the launching intent and starts
 * fetchRecordings. Its response handler parses the server's JSON into allRecordings, builds the
 * category spinner from the distinct categories and calls applyFilters. applyFilters copies
 * matching entries into filteredRecordings and binds them to the list, so list positions index
 * filteredRecordings directly. The search box, spinner, date picker and duration dialog each set
 * one filter field and rerun applyFilters; failures and empty results go through showErrorDialog,
 * whose retry clears allRecordings and fetches again.
 */
package com.melsaro.emadanilive;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.listeners.CancelDialogClickListener;
import app.listeners.ClearIndexClickListener;
import app.listeners.PickerValueClickListener;
import app.listeners.ResetRecordingsFilterClickListener;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import es.dmoral.toasty.Toasty;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date-set and spinner-selection listener, so onDateSet and onItemSelected write
 * straight into the filter fields that applyFilters reads.
 */
public class RecordingsBrowser extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

    /**
     * Every parsed entry, keyed by Date, Time, Row1, Row2, Title, Length, Duration, URL, Category
     * and, only when present, WebUrl. Only the retry button empties it before refetching, because
     * fetchRecordings appends to it without clearing.
     */
    public final ArrayList<HashMap<String, String>> allRecordings = new ArrayList<>();
    /**
     * Subset of allRecordings shown in the list; it is rebuilt on every applyFilters call, and the
     * item click handler indexes it by list position.
     */
    public final ArrayList<HashMap<String, String>> filteredRecordings = new ArrayList<>();
    /**
     * Distinct non-empty categories sorted by the default Collator, with the all-categories label
     * inserted at index 0 once recordings exist; it backs the spinner adapter, so spinner
     * positions index it directly.
     */
    public final ArrayList<String> categories = new ArrayList<>();
    /**
     * Minimum length in minutes, which the dialog picker limits to 0 through 50; 0 lets every
     * recording through, because durations in seconds are compared against this value times 60.
     */
    public int minimumDurationMinutes = 0;
    /**
     * Last day chosen in the picker, with the month zero-based as DatePicker reports it; a
     * selectedYear of 0 means no day has been chosen yet, so the picker opens on today.
     */
    public int selectedYear, selectedMonth, selectedDay;
    /**
     * dateFilter holds the chosen day as formatted text and searchQuery holds the search box text;
     * a null or empty value turns that filter off.
     */
    public String dateFilter, streamDescription, mountName, searchQuery, errorMessage, selectedCategory;
    public ProgressBar progressBar;
    public SearchView searchView = null;
    public SearchView.OnQueryTextListener queryTextListener;
    /**
     * Set once a response has been handled while resumed; until then, search changes do not call
     * applyFilters, which would otherwise report that there are no recordings.
     */
    public boolean loaded = false;

    /**
     * A new Volley queue is created on each call, its cache is cleared and the request is marked
     * not to cache, so each retry goes to the server. The URL is the recordings resource string
     * with mountName appended, and both callbacks touch the UI only while the activity is resumed.
     */
    public final void fetchRecordings() {

        // Method to fetch recordings list via an async request

        RequestQueue requestQueue = Volley.newRequestQueue(this);  // RequestQueue instance.
        requestQueue.getCache().clear();

        String url = getString(R.string.eMadaniRecordingsURL) + mountName;

        // Request a jsonObject response from the provided URL.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Only update the UI while the activity is at least resumed, in case
                        // the request finished after the user left the activity
                        if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {

                            // Recordings list retrieved from server
                            loaded = true;

                            // Categories are rebuilt from this response, but allRecordings keeps
                            // its earlier entries, which is why the retry button clears it first.
                            categories.clear();

                            try {
                                // A missing data array throws a JSONException that is caught below
                                // and shown as an error toast; the spinner and list are still set
                                // up from whatever was parsed before the failure.
                                JSONArray recordings = response.getJSONArray("data");

                                for (int i = 0; i < recordings.length(); i++) {

                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject individualRecording = recordings.getJSONObject(i);

                                    // Only keep entries that have all required fields
                                    if (individualRecording.has("date") && individualRecording.has("time") && individualRecording.has("length") && individualRecording.has("length_seconds") && individualRecording.has("url")) {

                                        map.put("Date", individualRecording.getString("date"));
                                        map.put("Time", individualRecording.getString("time"));

                                        //Fallback to displaying date and time if no title was returned
                                        if (individualRecording.has("title") && !individualRecording.getString("title").isEmpty() && !individualRecording.getString("title").equals("null")) {
                                            map.put("Row1", individualRecording.getString("title"));
                                            map.put("Row2", individualRecording.getString("date") + " - " + individualRecording.getString("time"));
                                            map.put("Title", individualRecording.getString("title"));
                                        } else {
                                            map.put("Row1", individualRecording.getString("date"));
                                            map.put("Row2", individualRecording.getString("time"));
                                            map.put("Title", "");
                                        }
                                        map.put("Length", individualRecording.getString("length"));
                                        // length_seconds must be an integer string, because
                                        // applyFilters parses it with Integer.parseInt.
                                        map.put("Duration", individualRecording.getString("length_seconds"));
                                        map.put("URL", individualRecording.getString("url"));
                                        // optString gives an empty string when category is
                                        // missing, and empty categories are never added to the
                                        // spinner.
                                        map.put("Category", individualRecording.optString("category"));
                                        if (individualRecording.has("web_url") && !individualRecording.getString("web_url").isEmpty() && !individualRecording.getString("web_url").equals("null")) {
                                            map.put("WebUrl", individualRecording.getString("web_url"));
                                        }
                                        allRecordings.add(map);

                                        final String recordingCategory = map.get("Category");
                                        // The contains check keeps categories unique in the order
                                        // they are first seen, before the sort below.
                                        if (recordingCategory != null && !recordingCategory.isEmpty() && !categories.contains(recordingCategory)) {
                                            categories.add(recordingCategory);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("JsonParser", "unexpected JSON exception", e);
                                Toasty.error(RecordingsBrowser.this, "Error: " + e, Toast.LENGTH_LONG, true).show();
                            } catch (Exception e) {
                                Log.e("JsonParser", "unexpected exception", e);
                                Toasty.error(RecordingsBrowser.this, "Error: " + e, Toast.LENGTH_LONG, true).show();
                            }

                            // Sorting happens before the all-categories label is inserted, so that
                            // label always stays at position 0.
                            Collections.sort(categories, Collator.getInstance());
                            Spinner spinner = findViewById(R.id.categorySpinner);

                            // With no recordings, the spinner is hidden and applyFilters below
                            // shows the no-recordings dialog.
                            if (allRecordings.isEmpty()) {
                                spinner.setVisibility(View.GONE);
                            } else {
                                categories.add(0, getString(R.string.all_categories));
                                spinner.setVisibility(View.VISIBLE);
                                spinner.setOnItemSelectedListener(RecordingsBrowser.this);

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(RecordingsBrowser.this, android.R.layout.simple_spinner_item, categories);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(dataAdapter);
                                // Reselects the current category on the rebuilt adapter; the
                                // all-categories label set in onCreate maps to position 0.
                                if (selectedCategory != null && !selectedCategory.isEmpty()) {
                                    spinner.setSelection(dataAdapter.getPosition(selectedCategory));
                                }
                            }

                            applyFilters();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only update the UI while the activity is at least resumed, in case
                // the request failed after the user left the activity
                if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
                    progressBar.setVisibility(View.GONE);
                    // The network error message selects the dialog variant with Wifi Settings and
                    // Cancel instead of Return.
                    errorMessage = getString(R.string.emadani_recordings_error);
                    showErrorDialog();
                }
            }
        });
        jsonObjectRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Rebuilds filteredRecordings from allRecordings and rebinds the list. An entry is kept only
     * if it matches the category (any category when unset or set to the all-categories label),
     * lasts at least minimumDurationMinutes times 60 seconds, has Row1 containing the search text
     * ignoring case, and has Date containing dateFilter. For example, a 5-minute minimum means 300
     * seconds, so a 299-second recording is dropped. When allRecordings is empty it shows the
     * no-recordings dialog and leaves the list alone.
     */
    public final void applyFilters() {

        if (allRecordings.isEmpty()) {
            errorMessage = getString(R.string.no_recordings_error);
            progressBar.setVisibility(View.GONE);
            showErrorDialog();

        } else {

            // Apply duration, category, date, and search filters to all recordings
            filteredRecordings.clear();
            for (int i = 0; i < allRecordings.size(); i++) {
                HashMap<String, String> entry = allRecordings.get(i);
                int duration = Integer.parseInt(Objects.requireNonNull(entry.get("Duration")));

                boolean passesAllFilters = (selectedCategory == null || selectedCategory.isEmpty()
                        || selectedCategory.equals(getString(R.string.all_categories))
                        || Objects.equals(entry.get("Category"), selectedCategory))
                        && duration >= minimumDurationMinutes * 60;

                if (passesAllFilters && (searchQuery != null && !searchQuery.isEmpty())) {
                    // Search matches Row1 only, which is the title when there is one and the date
                    // otherwise, so the time shown in Row2 is never searched.
                    passesAllFilters = Objects.requireNonNull(entry.get("Row1")).toLowerCase().contains(searchQuery.toLowerCase());
                }

                if (passesAllFilters && (dateFilter != null && !dateFilter.isEmpty())) {
                    // Substring test against the stored Date text; it matches only when the
                    // server's date text contains the string onDateSet produced.
                    passesAllFilters = Objects.requireNonNull(entry.get("Date")).contains(dateFilter);
                }
                if (passesAllFilters) {
                    filteredRecordings.add(entry);
                }
            }

            ListView lv = findViewById(R.id.user_list);
            // Row1, Row2 and Length are bound to the date, time and duration views of each row, so
            // a recording with a title shows that title in the date view.
            ListAdapter adapter = new SimpleAdapter(RecordingsBrowser.this, filteredRecordings,
                    R.layout.recording_row, new String[]{"Row1", "Row2", "Length"}, new int[]{

                    R.id.date, R.id.time, R.id.duration
            });
            lv.setAdapter(adapter);

            // Dismiss progress bar
            progressBar.setVisibility(View.GONE);

            // The handler reads filteredRecordings at click time; this matches the adapter because
            // both are rebuilt together in this method.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> recording = filteredRecordings.get(position);
                    Intent i = new Intent(RecordingsBrowser.this, RecordingsPlayback.class);
                    i.putExtra("STREAMURL", recording.get("URL"));
                    i.putExtra("STREAMDDESC", streamDescription);
                    i.putExtra("DATE", recording.get("Date"));
                    i.putExtra("TIME", recording.get("Time"));
                    // WebUrl is stored only for entries with a usable web_url, so for the rest
                    // this extra is null.
                    i.putExtra("WEB_URL", recording.get("WebUrl"));
                    i.putExtra("TITLE", recording.get("Title"));
                    RecordingsBrowser.this.startActivity(i);
                }
            });
        }
    }

    /**
     * Returning false for the search item leaves it unconsumed, so the framework continues with
     * its default handling for the search action view. Home closes the screen, the filter icon
     * opens a minimum-duration dialog and the calendar icon opens a date picker; any other item
     * reattaches the query listener and is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_search) {
            // Open search bar
            return false;

        } else if (item.getItemId() == android.R.id.home) {
            // Close activity
            RecordingsBrowser.this.finish();
            return true;

        } else if (item.getItemId() == R.id.filter_icon) {

            // The picker sits centred in a RelativeLayout and starts at the current minimum; the
            // dialog is not cancelable, so back or an outside tap does not close it and only its
            // buttons do.
            RelativeLayout pickerLayout = new RelativeLayout(this);
            final NumberPicker picker = new NumberPicker(this);
            picker.setMaxValue(50);
            picker.setMinValue(0);
            picker.setValue(minimumDurationMinutes);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pickerLayout.setLayoutParams(params);
            pickerLayout.addView(picker, params2);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set minimum duration");
            builder
                    .setMessage("This setting hides all recordings with a duration shorter than the setting below (in minutes).")
                    .setView(pickerLayout)
                    .setCancelable(false)
                    .setPositiveButton("Set", new PickerValueClickListener(this, picker))
                    .setNeutralButton("Clear", new ClearIndexClickListener(this))
                    .setNegativeButton("Cancel", new CancelDialogClickListener(this));

            // create alert dialog
            AlertDialog alertDialog = builder.create();

            // show it

            alertDialog.show();
            return true;

        } else if (item.getItemId() == R.id.calendar_icon) {
            //Creating the DatePickerDialog instance to be able to show it on the screen
            int year, month, day;
            // selectedYear stays 0 until onDateSet runs, so the first opening starts on today.
            // Calendar months are zero-based like DatePickerDialog's, so no adjustment is needed.
            if (selectedYear == 0) {
                year = Calendar.getInstance().get(Calendar.YEAR);
                month = Calendar.getInstance().get(Calendar.MONTH);
                day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            } else {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
            }
            DatePickerDialog dialog = new DatePickerDialog(this, this,
                    year, month, day);
            // Clear is handled by ResetRecordingsFilterClickListener, which receives this
            // activity.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", new ResetRecordingsFilterClickListener(this));
            dialog.show();
            return true;

        } else {
            searchView.setOnQueryTextListener(queryTextListener);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows errorMessage with a Retry button. The no-recordings message adds Return, which closes
     * the screen; any other message adds Wifi Settings and Cancel. errorMessage must be set before
     * the call, since it is compared with equals.
     */
    public final void showErrorDialog() {
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(RecordingsBrowser.this);
        alertDialogBuilderUserInput.setMessage(errorMessage);

        // set positive button: Reconnect message
        alertDialogBuilderUserInput.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogBox, int id) {

                // Retry shows the progress bar and empties allRecordings first, since
                // fetchRecordings appends parsed entries without clearing them.
                progressBar.setVisibility(View.VISIBLE);
                //Retry recording fetch
                allRecordings.clear();
                fetchRecordings();
            }
        });

        if (errorMessage.equals(getString(R.string.no_recordings_error))) {
            // set negative button: Cancel message
            alertDialogBuilderUserInput.setNegativeButton("RETURN", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogBox, int id) {
                    progressBar.setVisibility(View.GONE);
                    RecordingsBrowser.this.finish();
                }
            });
        } else {
            alertDialogBuilderUserInput.setNeutralButton("Wifi Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogBox, int id) {

                    // Shows the progress bar and opens the system wireless settings screen.
                    progressBar.setVisibility(View.VISIBLE);
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });

            // set negative button: Cancel message
            alertDialogBuilderUserInput.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogBox, int id) {
                    dialogBox.dismiss();
                }
            });
        }

        // create alert dialog
        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();

        // show it
        alertDialogAndroid.show();
    }

    /**
     * progressBar must be assigned before fetchRecordings runs, since both of its callbacks and
     * applyFilters use it. selectedCategory starts as the all-categories label, which turns off
     * the category filter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.nothing);
        setContentView(R.layout.activity_recordings_browser);

        // Default category
        selectedCategory = getString(R.string.all_categories);

        Intent intent = getIntent();
        streamDescription = intent.getStringExtra("STREAMDDESC");
        // mountName is appended to the recordings URL; streamDescription becomes the toolbar title
        // and is passed on to playback.
        mountName = intent.getStringExtra("MOUNTNAME");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Display back button
            actionBar.setTitle(streamDescription);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar);

        fetchRecordings();

    }

    /**
     * Binds the search action view to this activity's searchable configuration and installs
     * queryTextListener, which is kept in a field so onOptionsItemSelected can reattach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recordings_browser, menu);

        // Link toolbar with search manager
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setMaxWidth(Integer.MAX_VALUE);
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {

                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    // Every keystroke updates searchQuery, but the list is refiltered only once
                    // data has loaded; before that, the text is kept and applied when the response
                    // calls applyFilters.
                    searchQuery = newText;
                    if (loaded)
                        applyFilters();
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    // Returning false on submit lets the SearchView carry out its default submit
                    // handling.
                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Stores the picked day and turns it into the filter text. The month arrives zero-based, so it
     * is incremented to build a yyyy-M-d string, which is then parsed and reformatted as EEE, d
     * MMM yyyy in the default locale. For example, month index 2 and day 5 give -3-5 at the end of
     * the first string, and in an English locale the second string contains 5 Mar after the
     * weekday. A ParseException is only printed and leaves dateFilter unchanged.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

        //Date selected get it from the date picker
        selectedYear = year;
        selectedMonth = month;
        selectedDay = dayOfMonth;
        Date date;
        String dateAsString = selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());
        try {
            date = sdf.parse(dateAsString);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
            dateFilter = dateFormatter.format(date);
            applyFilters();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions index categories directly because the adapter is built on that list;
        // position 0 is the all-categories label, which applyFilters treats as no category filter.
        selectedCategory = categories.get(position);
        // Skipped while nothing has loaded, since applyFilters would then show the no-recordings
        // dialog.
        if (!allRecordings.isEmpty())
            applyFilters();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Falls back to the all-categories label, which turns off the category filter.
        selectedCategory = getString(R.string.all_categories);
        if (!allRecordings.isEmpty())
            applyFilters();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the fade-in set in onCreate, so the screen fades out whenever it is paused.
        overridePendingTransition(R.anim.nothing, R.anim.fadeout);
    }
}
