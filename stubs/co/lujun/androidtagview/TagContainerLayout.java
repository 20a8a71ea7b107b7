// Stand-in for co.lujun androidtagview's TagContainerLayout (not served): a row of plain text tags.
// Each colour array is {background, border, text}, as the library reads it.
package co.lujun.androidtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TagContainerLayout extends LinearLayout {

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTags(List<String> tags, List<int[]> colors) {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            TextView tag = new TextView(getContext());
            tag.setText(tags.get(i));
            tag.setPadding(16, 8, 16, 8);
            // The border colour at index 1 is ignored, unlike the library, which draws it.
            tag.setBackgroundColor(colors.get(i)[0]);
            tag.setTextColor(colors.get(i)[2]);
            addView(tag);
        }
    }
}
