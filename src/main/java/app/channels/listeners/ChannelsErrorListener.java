package app.channels.listeners;

import android.view.View;

import c.a.b.q;
import c.a.b.u;

import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.channels.ChannelsFragment;

/**
 * Failure callback for the channel request. It hides the progress bar and shows the error dialog
 * only while fragment.O() holds.
 */
public class ChannelsErrorListener implements q.a_2 {
    public final ChannelsFragment fragment;

    public ChannelsErrorListener(ChannelsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(u volleyError) {
        if(fragment.O()) {
            fragment.progressBar.setVisibility(View.GONE);
            fragment.errorMessage = fragment.G(R.string.emadani_channels_error);
            fragment.showErrorDialog();
        }
    }
}
