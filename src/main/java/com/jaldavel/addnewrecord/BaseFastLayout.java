/*
 * Base for collapsible sections that share a title bar with text plus sort, add and expand icons.
 * The constructor inflates that bar without attaching it and wires only the expand icon to
 * onClick. Placing the bar is left to subclasses, which get it back from configureTitle after
 * choosing its text and which icons to show.
 */
package com.jaldavel.addnewrecord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavel.android.R;

public abstract class BaseFastLayout extends LinearLayout implements View.OnClickListener {

    private ImageView expandIcon;
    protected TextView titleText;
    protected ImageView sortIcon;
    protected ImageView addIcon;

    private View titleLayout;

    public BaseFastLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so the bar is not a child of this layout until a subclass adds
        // the view that configureTitle returns.
        titleLayout = inflater.inflate(R.layout.fast_title, this, false);
        titleText = (TextView) titleLayout.findViewById(R.id.fast_title_tv);
        sortIcon = (ImageView) titleLayout.findViewById(R.id.fast_title_sort_iv);
        addIcon = (ImageView) titleLayout.findViewById(R.id.fast_title_add_iv);
        expandIcon = (ImageView) titleLayout.findViewById(R.id.fast_title_expand_iv);
        expandIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.fast_title_expand_iv) {
            onExpandClicked(view);
        }
    }

    protected abstract void onExpandClicked(View view);

    protected View getPayeeOrPayerTitleLayout() {
        return configureTitle(-1, true, true, true);
    }

    protected View configureTitle(int titleResId, boolean showSort, boolean showAdd) {
        return configureTitle(titleResId, showSort, showAdd, true);
    }

    protected View configureTitle(int titleResId, boolean showSort, boolean showAdd, boolean showExpand) {
        // A value of -1 keeps the current title text; getPayeeOrPayerTitleLayout relies on this to
        // change only the icons.
        if (titleResId != -1) titleText.setText(titleResId);
        sortIcon.setVisibility(showSort ? VISIBLE : GONE);
        addIcon.setVisibility(showAdd ? VISIBLE : GONE);
        expandIcon.setVisibility(showExpand ? VISIBLE : GONE);
        return titleLayout;
    }

}
