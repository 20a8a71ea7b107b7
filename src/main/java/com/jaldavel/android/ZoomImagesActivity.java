/*
 * The ViewPager is built in code with no layout file. Each page is created and removed by the
 * adapter and loaded by Glide.
 */
package com.jaldavel.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

/**
 * Shows the images of EXTRA_STRING_ARRAY_IMAGE_PATH (local file paths or URLs) one per page,
 * starting at EXTRA_INT_IMAGE_INDEX; each page can be pinched to zoom.
 */
public class ZoomImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] paths = getIntent().getStringArrayExtra("EXTRA_STRING_ARRAY_IMAGE_PATH");
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per path.
                return paths.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so the key matches only
                // its own view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TouchImageView image = new TouchImageView(ZoomImagesActivity.this, null);
                // Lets each page zoom up to three times its normal size.
                image.setMaxZoom(3f);
                Glide.with(ZoomImagesActivity.this).load(paths[position]).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page that instantiateItem added, once it leaves the pager's kept
                // range.
                container.removeView((View) object);
            }
        });
        // With no index extra, the pager opens at the first image.
        pager.setCurrentItem(getIntent().getIntExtra("EXTRA_INT_IMAGE_INDEX", 0));
        setContentView(pager);
    }
}
