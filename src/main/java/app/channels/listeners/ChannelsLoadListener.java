package app.channels.listeners;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.Response;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.channels.ChannelsFragment;

import java.text.Collator;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Success callback for the channel request. It parses the channels, fills the region spinner and
 * refreshes the list, but only while fragment.isAdded() holds.
 */
public class ChannelsLoadListener implements Response.Listener<JSONObject> {
    public final ChannelsFragment fragment;

    public ChannelsLoadListener(ChannelsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        // This is set before the isAdded() check, so the loaded flag is recorded even when the UI steps
        // are skipped.
        fragment.dataLoaded = true;
        if(fragment.isAdded()) {
            //parse channel data
            fragment.parseChannels(response);
            //region filter
            Collections.sort(fragment.regions, Collator.getInstance());
            // The list is sorted before this insert, so the all-regions entry stays at index 0 and
            // is not sorted in with the regions.
            fragment.regions.add(0, fragment.getString(R.string.all_regions));
            Spinner regionSpinner = fragment.rootView.findViewById(R.id.regionSpinner);
            regionSpinner.setOnItemSelectedListener(fragment);

            ArrayAdapter<String> regionAdapter = new ArrayAdapter<>(fragment.requireActivity(), android.R.layout.simple_spinner_item, fragment.regions);
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            regionSpinner.setAdapter(regionAdapter);

            // The earlier region choice is restored by matching its text. This is skipped when
            // none is stored or it is empty.
            if((fragment.selectedRegion != null) && !fragment.selectedRegion.isEmpty()){
                int regionSpinnerPosition = regionAdapter.getPosition(fragment.selectedRegion);
                regionSpinner.setSelection(regionSpinnerPosition);
            }
            // isAdded() is checked again here, after parsing and spinner setup have run.
            if(fragment.isAdded()) {
                fragment.refreshList();
            }
        }
    }
}
