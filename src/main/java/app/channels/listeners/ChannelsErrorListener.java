package app.channels.listeners;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.channels.ChannelsFragment;

/**
 * Failure callback for the channel request. It hides the progress bar and shows the error dialog
 * only while fragment.isAdded() holds.
 */
public class ChannelsErrorListener implements Response.ErrorListener {
    public final ChannelsFragment fragment;

    public ChannelsErrorListener(ChannelsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if(fragment.isAdded()) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.errorMessage = fragment.getString(R.string.emadani_channels_error);
            fragment.showErrorDialog();
        }
    }
}
