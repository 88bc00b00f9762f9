/*
 * Posts a "StopService" ControlEvent on the default EventBus. It then schedules
 * waitForServiceRunnable on waitHandler to run 100 ms later, after the event has been posted.
 */
package app.player.dialog;

import android.view.View;

import app.listeners.ControlEvent;

import org.greenrobot.eventbus.EventBus;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class StopServiceButtonListener implements View.OnClickListener {
    public final PlayerFragment fragment;

    public StopServiceButtonListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new ControlEvent("StopService"));
        fragment.waitHandler.postDelayed(fragment.waitForServiceRunnable, 100L);
    }
}
