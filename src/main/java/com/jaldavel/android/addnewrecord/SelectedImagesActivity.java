/*
 * Builds the whole screen in code: a vertical LinearLayout inside a ScrollView, holding two
 * buttons followed by one image per entry. Each button sets a result and finishes the screen.
 */
package com.jaldavel.android.addnewrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.jaldavel.android.BaseActivity;
import com.jaldavel.android.R;
import com.jaldavel.gallery.MediaStoreData;

import java.util.ArrayList;

/**
 * Shows the images of EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST for review. OK returns the list
 * with RESULT_OK; edit returns RESULT_CANCELED with EXTRA_BOOLEAN_EDIT, so the gallery lets the
 * user pick again.
 */
public class SelectedImagesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; the OK result then carries a null list and no images are shown.
        final ArrayList<MediaStoreData> images = getIntent().getParcelableArrayListExtra(
                "EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button ok = new Button(this);
        // Views built in code get ids from R so they can be found by id.
        ok.setId(R.id.selected_images_ok);
        ok.setText(R.string.OK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Returns the same list the screen received.
                result.putParcelableArrayListExtra("EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST", images);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(ok);
        Button edit = new Button(this);
        edit.setId(R.id.selected_images_edit);
        edit.setText(R.string.selected_images_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // A canceled result with this flag is what tells the caller to reopen the picker.
                result.putExtra("EXTRA_BOOLEAN_EDIT", true);
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });
        layout.addView(edit);
        // The buttons come first, so they stay at the top of the scrolled column.
        if (images != null) {
            for (MediaStoreData image : images) {
                ImageView view = new ImageView(this);
                view.setAdjustViewBounds(true);
                Glide.with(this).load(image.uri).into(view);
                layout.addView(view);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }
}
