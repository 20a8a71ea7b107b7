/*
 * Day label that toggles its selected state on each click and draws itself as an oval: a colored
 * fill with white text when selected, and a white fill with dark text otherwise.
 */
package com.jaldavel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.AppUtils;
import com.jaldavel.android.R;
import androidx.core.content.ContextCompat;

public class DayOfWeekTextView extends AppCompatTextView implements View.OnClickListener {

    public DayOfWeekTextView(Context context) {
        super(context);

        setOnClickListener(this);
        refreshAppearance();
    }

    public DayOfWeekTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        refreshAppearance();
    }

    public DayOfWeekTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnClickListener(this);
        refreshAppearance();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshAppearance();
    }

    @Override
    public void onClick(final View v) {
        // Goes through setSelected so that every toggle, like any outside call, redraws the
        // background and text color.
        setSelected(!(isSelected()));
    }

    /**
     * Called from each constructor and after every selection change, building a new drawable each
     * time from the current state.
     */
    private void refreshAppearance() {
        setBackgroundDrawable(getIconBackground());
        setTextColor(getTextColor());
    }

    private GradientDrawable getIconBackground() {

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);

        if (isSelected()) {
            // The selected fill depends on the global enabledByDefault flag: green when it is set,
            // blue otherwise.
            if (AppUtils.enabledByDefault) {
                gd.setColor(ContextCompat.getColor(getContext(),R.color.billgreen_free));
            } else {
                gd.setColor(ContextCompat.getColor(getContext(),R.color.cm_blue));
            }
        } else {
            gd.setColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        return gd;
    }

    private int getTextColor() {
        if (isSelected()) {
            return ContextCompat.getColor(getContext(), R.color.white);
        } else {
            // Unselected text uses the light-theme primary text color so it stands out on the
            // white fill.
            return ContextCompat.getColor(getContext(), R.color.primary_text_material_light);
        }
    }
}
