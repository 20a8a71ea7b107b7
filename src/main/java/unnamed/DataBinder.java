package unnamed;

import android.app.Activity;

/**
 * Sets a screen's layout and returns its binding.
 */
public class DataBinder {

    public static ComicSectionsBinding setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        return new ComicSectionsBinding(activity.findViewById(android.R.id.content));
    }
}
