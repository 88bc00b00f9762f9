package app.listeners;

import com.melsaro.emadanilive.FirebaseMessagingService;

/**
 * Scheduled by FirebaseMessagingService.retryStatusCheck. Runs the status check again for the
 * same mount; the retry count is kept on the service.
 */
public class StatusCheckRetry implements Runnable {
    public final FirebaseMessagingService service;

    public StatusCheckRetry(FirebaseMessagingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.fetchStatus();
    }
}
