/*
 * Each run posts one notification through NotifyingService.showNotification on the service fixed
 * at construction. It passes the app-name string resource for both of that call's resource ids.
 */
package unnamed;

import com.jaldavel.android.NotifyingService;
import com.jaldavel.android.R;

/**
 * Worker of NotifyingService: posts the service's "running" notification.
 */
public class NotifyingRunnable implements Runnable {
    private final NotifyingService service;

    public NotifyingRunnable(NotifyingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        NotifyingService.showNotification(service, R.string.app_name, R.string.app_name);
    }
}
