/*
 * Receives a long press on a comment view together with the Comment that view shows, and returns a
 * boolean to its caller.
 */
package unnamed;

import android.view.View;

public interface OnCommentLongClickListener {

    boolean onCommentLongClick(View view, Comment comment);
}
