/*
 * Posts an ongoing app notification from a background service and exposes a binder to clients.
 * onCreate starts a worker thread and creates a closed ConditionVariable. onDestroy cancels
 * notification 17999 and opens that ConditionVariable, releasing anything blocked on it.
 * showNotification builds the notification from two string resource ids and posts it under that
 * same fixed id.
 */
package com.jaldavel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.IBinder;

import com.jaldavel.home.LaunchActivity;

import unnamed.NotifyingRunnable;
import unnamed.NotifyingBinder;

public class NotifyingService extends Service {

    /**
     * Runs on the thread started in onCreate; it receives the service so it can call back into it.
     */
    private Runnable workerTask = new NotifyingRunnable(this);
    private final IBinder binder = new NotifyingBinder(this);
	private ConditionVariable stopSignal;
	private NotificationManager notificationManager;

    @Override
    public void onCreate() {
    	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	Thread workerThread = new Thread(null, workerTask, "NotifyingService");
    	// Assigned before start(), so the worker thread sees it once running.
    	stopSignal = new ConditionVariable(false);
    	workerThread.start();
    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        notificationManager.cancel(17999);
        stopSignal.open();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	/**
	 * Both int parameters are string resource ids: the first supplies the ticker and body text,
	 * the second the title.
	 */
	public static void showNotification(NotifyingService service, int localServiceStarted, int appName) {

        CharSequence text = service.getText(localServiceStarted);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0,
                new Intent(service, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // Set the icon, scrolling text, timestamp and the info for the notification panel.
        Notification notification = new Notification.Builder(service).setSmallIcon(R.drawable.widget_icon)
                .setTicker(text).setWhen(System.currentTimeMillis()).setContentTitle(service.getText(appName))
                .setContentText(text).setContentIntent(contentIntent).build();

        // Send the notification.
        service.notificationManager.notify(17999, notification);
		
	}    
}
