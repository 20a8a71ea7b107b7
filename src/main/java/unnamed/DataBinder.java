/*
 * Maps layouts to their hand-written binding classes.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.jaldavel.android.R;

/**
 * Sets a screen's layout, or inflates a row's, and wraps it in its binding. Without Gradle's
 * data-binding compiler the bindings are written by hand, one class per layout.
 */
public class DataBinder {

    public static ComicSectionsBinding setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        // Always wraps the content view in a ComicSectionsBinding, whatever layoutId was set.
        return new ComicSectionsBinding(activity.findViewById(android.R.id.content));
    }

    public static ViewDataBinding inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        // item_comment_record is the only layout with a binding here. Any other id has already
        // been inflated, and attached when attachToParent is true, before the
        // IllegalArgumentException is thrown.
        if (layoutId == R.layout.item_comment_record) {
            return new CommentRecordBinding(root);
        }
        throw new IllegalArgumentException("no binding for layout " + layoutId);
    }
}
