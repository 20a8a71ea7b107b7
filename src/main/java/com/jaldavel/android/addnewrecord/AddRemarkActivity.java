/*
 * Supplies the base remark-entry screen with its text colour, which is the black colour resource
 * resolved through ContextCompat.
 */
package com.jaldavel.android.addnewrecord;

import com.jaldavel.addnewrecord.BaseAddRemarkActivity;
import com.jaldavel.android.R;

import androidx.core.content.ContextCompat;

public class AddRemarkActivity extends BaseAddRemarkActivity {

    @Override
    public int getTextColor() {
        return ContextCompat.getColor(this, R.color.black);
    }
}
