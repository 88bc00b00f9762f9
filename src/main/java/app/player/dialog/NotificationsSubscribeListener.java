/*
 * Click handler that starts the FirebaseActions activity with a "Subscribe" request. It passes the
 * stream name as the description and notificationKey as the topic.
 */
package app.player.dialog;

import android.content.Intent;
import android.view.View;

import com.melsaro.emadanilive.FirebaseActions;
import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class NotificationsSubscribeListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public NotificationsSubscribeListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent subscribeIntent = new Intent(fragment.getActivity(), FirebaseActions.class);
        subscribeIntent.putExtra("STREAMDDESC", fragment.streamName);
        subscribeIntent.putExtra("SUBSCRIBE", "Subscribe");
        // The notification topic goes here, whereas the autoplay handlers send autoplayKey under
        // the same extras.
        subscribeIntent.putExtra("TOPIC", fragment.notificationKey);
        fragment.startActivity(subscribeIntent);
    }
}
