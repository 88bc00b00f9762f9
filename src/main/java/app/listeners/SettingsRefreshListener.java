/*
 * Completion handler that asks SettingsSubscribe to refresh its licence status once the task
 * finishes. The result is not checked, so success and failure both trigger the refresh.
 */
package app.listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.melsaro.emadanilive.SettingsSubscribe;

public class SettingsRefreshListener implements OnCompleteListener<Void> {
    public final SettingsSubscribe settings;

    public SettingsRefreshListener(SettingsSubscribe settings) {
        this.settings = settings;
    }

    @Override
    public void onComplete(Task<Void> task) {
        settings.refreshLicenceStatus();
    }
}
