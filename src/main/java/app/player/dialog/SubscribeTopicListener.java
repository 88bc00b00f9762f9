/*
 * Continue button of the autoplay info dialog. It starts FirebaseActions with a "Subscribe"
 * request for the autoplay topic, the same intent AutoplayClickListener sends directly once
 * autoplay is active.
 */
package app.player.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.melsaro.emadanilive.FirebaseActions;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class SubscribeTopicListener implements DialogInterface.OnClickListener {
    public final PlayerFragment fragment;

    public SubscribeTopicListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent subscribeIntent = new Intent(fragment.getActivity(), FirebaseActions.class);
        subscribeIntent.putExtra("STREAMDDESC", fragment.streamName);
        subscribeIntent.putExtra("SUBSCRIBE", "Subscribe");
        // autoplayKey is read when the button is pressed, not when the dialog was built.
        subscribeIntent.putExtra("TOPIC", fragment.autoplayKey);
        fragment.startActivity(subscribeIntent);
    }
}
