package com.jaldavel.android.addnewrecord;

import com.jaldavel.addnewrecord.BaseAddRemarkActivity;
import com.jaldavel.android.R;

import unnamed.ContextColors;

public class AddRemarkActivity extends BaseAddRemarkActivity {

    /**
     * Remark text uses the black color resource, resolved against this activity's context.
     */
    @Override
    public int getTextColor() {
        return ContextColors.getColor(this, R.color.black);
    }
}
