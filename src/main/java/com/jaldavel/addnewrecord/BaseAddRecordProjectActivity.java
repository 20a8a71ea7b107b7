/*
 * Two-tab screen for picking a project. Tab 0 holds a fragment supplied by the subclass; tab 1
 * holds a SharedProjectFragment that reports its selection back through onProjectsSelected. The
 * chosen shared projects are kept in a field, which falls back to the list passed in the launching
 * intent. Both returnProject and onProjectsSelected write the same two result extras,
 * EXTRA_SERIALIZABLE_PROJECT_RESULT and EXTRA_SELECTED_SHARED_PROJECTS, so the caller reads one
 * format either way.
 */
package com.jaldavel.addnewrecord;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaldavel.android.BaseActivity;

import java.io.Serializable;
import java.util.List;

import com.jaldavel.android.R;
import unnamed.TimestampedText;
import unnamed.SharedProjectFragment;

public abstract class BaseAddRecordProjectActivity extends BaseActivity
        implements SharedProjectFragment.Listener {

    /**
     * Null until onProjectsSelected first runs; after that it takes precedence over the intent
     * extra in getSelectedProjects.
     */
    private List<TimestampedText> projects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record_project);
        setupActionBar();
        setupViewPager();
    }

    private void setupViewPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.activity_add_record_project_vp);
        pager.setAdapter(new ProjectPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_add_record_project_tl);
        tabLayout.setupWithViewPager(pager);
    }

    void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.project));
            actionBar.setSubtitle(getResources().getString(R.string.long_press));
        }
    }

    public Serializable getProjectResult() {
        return getIntent().getSerializableExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT");
    }

    /**
     * Both ids fall back to 0 when the launching intent lacks the key.
     */
    public int getCategoryId() {
        return getIntent().getIntExtra("CATEGORY_SEL_ID_KEY", 0);
    }

    public int getSubcategoryId() {
        return getIntent().getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
    }

    @SuppressWarnings("unchecked")
    public List<TimestampedText> getSelectedProjects() {
        if (projects != null) return projects;
        return (List<TimestampedText>) getIntent().getSerializableExtra("EXTRA_SELECTED_SHARED_PROJECTS");
    }

    /**
     * Finishes with the given project and whatever shared selection is current, so a selection
     * made in tab 1 is kept when a project is picked in tab 0.
     */
    public void returnProject(TimestampedText project) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT", project);
        intent.putExtra("EXTRA_SELECTED_SHARED_PROJECTS", (Serializable) getSelectedProjects());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Stores the result without finishing, so the activity stays open. The project extra echoes
     * back the one it was launched with, so an unchanged project is still delivered when the
     * activity later finishes.
     */
    @Override
    public void onProjectsSelected(List<TimestampedText> projects) {
        this.projects = projects;
        Intent intent = new Intent();
        intent.putExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT", getProjectResult());
        intent.putExtra("EXTRA_SELECTED_SHARED_PROJECTS", (Serializable) projects);
        setResult(RESULT_OK, intent);
    }

    protected abstract Fragment createProjectFragment();

    /**
     * getCount fixes two pages, so the ViewPager never reaches the null defaults in getItem and
     * getPageTitle.
     */
    class ProjectPagerAdapter extends FragmentPagerAdapter {
        ProjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return createProjectFragment();
                case 1:
                    SharedProjectFragment f = SharedProjectFragment.newInstance(getSelectedProjects());
                    f.setListener(BaseAddRecordProjectActivity.this);
                    return f;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return BaseAddRecordProjectActivity.this.getString(R.string.project);
                case 1:
                    return BaseAddRecordProjectActivity.this.getString(R.string.share_project);
                default:
                    return null;
            }
        }
    }
}
