/*
 * The binder holds the NotifyingService that created it, fixed at construction, and adds no
 * methods of its own to Binder.
 */
package unnamed;

import android.os.Binder;

import com.jaldavel.android.NotifyingService;

/**
 * Binder handed to clients of NotifyingService; it is tied to the service.
 */
public class NotifyingBinder extends Binder {
    private final NotifyingService service;

    public NotifyingBinder(NotifyingService service) {
        this.service = service;
    }
}
