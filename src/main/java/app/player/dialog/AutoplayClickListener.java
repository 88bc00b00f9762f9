/*
 * Click handler for autoplay. If the "AutoplayActivated" preference is already true, it starts
 * FirebaseActions at once with a subscribe request for the autoplay topic. Otherwise it first
 * shows an info dialog, and that dialog's Continue button sends the same request through
 * SubscribeTopicListener.
 */
package app.player.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.melsaro.emadanilive.FirebaseActions;
import com.melsaro.emadanilive.R;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class AutoplayClickListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public AutoplayClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // create confirmation dialog for subscription to topic
        if (fragment.preferences.getBoolean("AutoplayActivated", false)) {
            // The preference defaults to false, so while it has never been set the dialog path is
            // the one taken.
            Intent subscribeIntent = new Intent(fragment.getActivity(), FirebaseActions.class);
            subscribeIntent.putExtra("STREAMDDESC", fragment.streamName);
            subscribeIntent.putExtra("SUBSCRIBE", "Subscribe");
            subscribeIntent.putExtra("TOPIC", fragment.autoplayKey);
            fragment.startActivity(subscribeIntent);
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(fragment.getActivity());
            builder1.setMessage(fragment.getString(R.string.autoplay_activate_info));
            builder1.setPositiveButton(
                    "Continue",
                    new SubscribeTopicListener(fragment));
            builder1.setNegativeButton(
                    "Cancel",
                    new CancelDialogListener(fragment));
            builder1.show();
        }
    }
}
