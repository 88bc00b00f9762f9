/*
 * Dialog button that starts FirebaseActions with an "Unsubscribe" request for the notification
 * topic. It carries the same extras NotificationsSubscribeListener sends, except the action value.
 */
package app.player.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.melsaro.emadanilive.FirebaseActions;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class UnsubscribeNotificationsListener implements DialogInterface.OnClickListener {
    public final PlayerFragment fragment;

    public UnsubscribeNotificationsListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent unsubscribeIntent = new Intent(fragment.getActivity(), FirebaseActions.class);
        unsubscribeIntent.putExtra("STREAMDDESC", fragment.streamName);
        unsubscribeIntent.putExtra("SUBSCRIBE", "Unsubscribe");
        // The topic is notificationKey; UnsubscribeTopicListener sends the same request for
        // autoplayKey.
        unsubscribeIntent.putExtra("TOPIC", fragment.notificationKey);
        fragment.startActivity(unsubscribeIntent);
    }
}
