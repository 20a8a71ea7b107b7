package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;

import com.jaldavel.android.R;

/**
 * Inflates a layout and wraps it in its binding. Without Gradle's data-binding compiler the
 * bindings are written by hand, one class per layout.
 */
public class DataBinder {

    public static ViewDataBinding inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (layoutId == R.layout.item_comment_record) {
            return new CommentRecordBinding(root);
        }
        throw new IllegalArgumentException("no binding for layout " + layoutId);
    }
}
