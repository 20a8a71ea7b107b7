/*
 * Screen for editing a remark: an EditText above a ViewPager of RemarkFragment pages. Page 0 is
 * titled from R.string.all, and page 1, present only when EXTRA_SUBCATEGORY_NAME is passed, is
 * titled with that name. Each text change calls notifyDataSetChanged, which makes the adapter push
 * the current text into the existing page fragments. Done returns the trimmed text as
 * EXTRA_REMARK, and cancel finishes without setting a result. The last selected tab and an on/off
 * switch for the pages are kept in default SharedPreferences.
 */
package com.jaldavel.addnewrecord;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaldavel.android.BaseActivity;

import unnamed.AppUtils;
import com.jaldavel.android.R;
import unnamed.DimensionUtil;
import unnamed.RemarkFragment;

public abstract class BaseAddRemarkActivity extends BaseActivity {

    private EditText remarkEdit;
    private TabLayout tabLayout;
    private ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remark);
        setupToolbar();
        setupPager();
        setupRemarkEditor();
        setupCancelButton();
        setupDoneButton();
        DimensionUtil.showKeyboard(this, findViewById(R.id.activity_add_remark_et));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_add_remark_type_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(this, actionBar);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.activity_add_remark_pager);
        FragmentPagerAdapter adapter = new RemarkPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Restores the last chosen tab. If the saved index exceeds the page count (saved 1 but no
        // subcategory name, so one page), ViewPager clamps it to the last page. The listener is
        // added afterwards, so this restore does not rewrite the preference.
        pager.setCurrentItem(getSavedRemarkType());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                PreferenceManager.getDefaultSharedPreferences(BaseAddRemarkActivity.this).edit().putInt("PREF_REMARK_TYPE", position).commit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        tabLayout = (TabLayout) findViewById(R.id.activity_add_remark_type_tl);
        tabLayout.setupWithViewPager(pager);
    }

    private void setupRemarkEditor() {
        remarkEdit = (EditText) findViewById(R.id.activity_add_remark_et);
        // Removing the watcher first keeps it from being registered twice if this setup runs
        // again.
        remarkEdit.removeTextChangedListener(textWatcher);
        remarkEdit.addTextChangedListener(textWatcher);
        remarkEdit.setText(getIntent().getStringExtra("EXTRA_REMARK"));
        // Puts the cursor after the last character, for example after the 5th for a 5-character
        // remark; an absent EXTRA_REMARK leaves the field empty.
        remarkEdit.setSelection(remarkEdit.getText().length());
        remarkEdit.setTextColor(getTextColor());
    }

    private void setupCancelButton() {
        findViewById(R.id.activity_add_remark_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller receives the default canceled result.
                finish();
            }
        });
    }

    private void setupDoneButton() {
        findViewById(R.id.activity_add_remark_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_REMARK", getRemarkText().trim());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Created in a field initializer, so it already exists when onCreate registers it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // During this call ViewPager asks getItemPosition about each existing fragment, which
            // is how the new text reaches the pages without recreating them.
            pager.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_add_remark, menu);
        SwitchCompat switchCompat = (SwitchCompat) menu.findItem(R.id.menu_switch).getActionView();
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(BaseAddRemarkActivity.this)
                        .edit().putBoolean("REMARK_AUTO_COMPLETE_KEY", isChecked).commit();
                int vis = isChecked ? View.VISIBLE : View.INVISIBLE;
                pager.setVisibility(vis);
                tabLayout.setVisibility(vis);
            }
        });
        // The switch defaults to on when the preference was never saved.
        boolean checked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("REMARK_AUTO_COMPLETE_KEY", true);
        switchCompat.setChecked(checked);
        // Visibility is also set here because setChecked fires the listener only when the checked
        // state actually changes.
        int vis = switchCompat.isChecked() ? View.VISIBLE : View.INVISIBLE;
        pager.setVisibility(vis);
        tabLayout.setVisibility(vis);
        return true;
    }

    private String getRemarkText() {
        return remarkEdit.getText().toString();
    }

    /**
     * Replacing the text also fires the watcher, so the pages receive the new remark too.
     */
    public void setRemarkText(String remark) {
        remarkEdit.setText(remark);
        remarkEdit.setSelection(remarkEdit.getText().length());
    }

    private String getSubcategoryName() {
        return getIntent().getStringExtra("EXTRA_SUBCATEGORY_NAME");
    }

    private int getSavedRemarkType() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_REMARK_TYPE", 0);
    }

    protected abstract int getTextColor();

    class RemarkPagerAdapter extends FragmentPagerAdapter {
        RemarkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page without a subcategory name and two with one; getItem passes both the
            // position and the name to each RemarkFragment.
            return getSubcategoryName() == null ? 1 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            return RemarkFragment.newInstance(getRemarkText(), position, getSubcategoryName());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s = getString(R.string.all);
            switch (position) {
                case 0:
                    s = getString(R.string.all);
                    break;
                case 1:
                    s = getSubcategoryName();
                    break;
            }
            return s;
        }

        @Override
        public int getItemPosition(Object object) {
            // pushes the current remark text into the existing page fragment
            final RemarkFragment fragment = (RemarkFragment) object;
            if (fragment != null) {
                fragment.setRemark(getRemarkText());
            }
            // Keeping the default result tells ViewPager the fragment stays where it is, so it is
            // updated in place rather than replaced.
            return super.getItemPosition(object);
        }
    }
}
