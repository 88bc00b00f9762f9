/*
 * Dialog button that starts FirebaseActions with an "Unsubscribe" request for the autoplay topic.
 * It is the counterpart of SubscribeTopicListener, with the same extras but a different action
 * value.
 */
package app.player.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.melsaro.emadanilive.FirebaseActions;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class UnsubscribeTopicListener implements DialogInterface.OnClickListener {
    public final PlayerFragment fragment;

    public UnsubscribeTopicListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent unsubscribeIntent = new Intent(fragment.getActivity(), FirebaseActions.class);
        unsubscribeIntent.putExtra("STREAMDDESC", fragment.streamName);
        unsubscribeIntent.putExtra("SUBSCRIBE", "Unsubscribe");
        // The topic is autoplayKey; UnsubscribeNotificationsListener sends the same request for
        // notificationKey.
        unsubscribeIntent.putExtra("TOPIC", fragment.autoplayKey);
        fragment.startActivity(unsubscribeIntent);
    }
}
