/*
 * Counts activities between onStart and onStop in a static counter. The app counts as foreground
 * while the count is above zero. Lifecycle callbacks arrive on the main thread, so the plain int
 * needs no locking. Example: A starts (1), B starts (2), A stops (1), and the app is still in the
 * foreground. The count is only right if this object is registered before any activity starts.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks the Application registers; it counts started activities so the
 * sync notification knows whether the app is in the foreground.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static int startedCount;

    public static boolean isAppInForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
