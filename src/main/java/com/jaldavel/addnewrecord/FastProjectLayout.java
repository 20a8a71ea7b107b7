/*
 * Shows a project panel: a title bar and, once setupProjects runs, a ViewPager with two tabs, one
 * for projects and one for sharing. setupProjects stores the project list and listener before
 * building the pager, because each page's fragment receives them when it is created. The show
 * methods set a mode on the pager adapter and call notifyDataSetChanged. That makes the pager
 * query getItemPosition for each live fragment, and the override pushes the mode and filter into
 * the ProjectFragment. Edits on the share page come back through
 * ProjectListener.onProjectsChanged.
 */
package com.jaldavel.addnewrecord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import com.jaldavel.android.R;
import unnamed.BaseFragmentPagerAdapter;
import unnamed.Project;
import unnamed.ProjectFragment;
import unnamed.ShareProjectFragment;
import unnamed.SharedProject;

public class FastProjectLayout extends BaseFastLayout {
    public ViewPager pager;
    /**
     * Also handed to each ProjectFragment the adapter creates, so project picks and edits reach it
     * directly from that page.
     */
    private ProjectListener listener;
    private List<SharedProject> projects;

    public FastProjectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(-1);
        // The title bar is added in the constructor. The pager is added below it only when
        // setupProjects runs.
        addView(configureTitle(R.string.project, true, true));
    }

    @Override
    protected void onExpandClicked(View v) {
        if (listener != null) {
            listener.onChildClick(v);
        }
    }

    public void setupProjects(List<SharedProject> projectItems, final ProjectListener listener) {
        projects = projectItems;
        this.listener = listener;
        // Inflated without attaching so it can be added below the title at full width and height.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fast_project, this, false);
        setupPager(v);
        addView(v, new LinearLayout.LayoutParams(-1, -1));
        addIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrimaryClick();
            }
        });
        sortIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSecondaryClick();
            }
        });
    }

    private void setupPager(View root) {
        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        pager = root.findViewById(R.id.fast_project_pager);
        pager.setAdapter(new ProjectPagerAdapter(fm));
        TabLayout tl = root.findViewById(R.id.fast_project_tl);
        // With autoRefresh false, the tabs are filled from getPageTitle here and are not rebuilt
        // on later notifyDataSetChanged calls from the show methods.
        tl.setupWithViewPager(pager, false);
    }

    public void showProjects() {
        ((ProjectPagerAdapter) pager.getAdapter()).showProjects();
    }

    public void showShare() {
        ((ProjectPagerAdapter) pager.getAdapter()).showShare();
    }

    public void showFiltered(String typeName, int typeId) {
        ((ProjectPagerAdapter) pager.getAdapter()).showFiltered(typeName, typeId);
    }

    public void showSelected(int projectId) {
        ((ProjectPagerAdapter) pager.getAdapter()).showSelected(projectId);
    }

    public interface ProjectListener {
        void onChildClick(View child);

        void onPrimaryClick();

        void onSecondaryClick();

        void onProjectsChanged(List<SharedProject> projects);

        void onProjectSelected(Project pr);

        void onItemEdit(Project p, int index);

        void onItemDelete(Project p, int index);
    }

    class ProjectPagerAdapter extends BaseFragmentPagerAdapter {
        private String filterName;
        private int filterValue;
        /**
         * Set to 0 by showProjects, 1 by showShare, 2 by showFiltered and 3 by showSelected, then
         * passed unchanged to the project page.
         */
        private int mode;

        ProjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // There are always two pages: position 0 is the project list and position 1 is the
            // share page.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    ProjectFragment projectsFragment = ProjectFragment.newInstance();
                    projectsFragment.setListener(listener);
                    return projectsFragment;
                case 1:
                    // Created with the list given to setupProjects. Its changes are passed on to
                    // the outer listener.
                    ShareProjectFragment shareFragment = ShareProjectFragment.newInstance(projects);
                    shareFragment.setOnProjectsChangedListener(new ShareProjectFragment.OnProjectsChangedListener() {
                        @Override
                        public void onProjectsChanged(List<SharedProject> updatedProjects) {
                            listener.onProjectsChanged(updatedProjects);
                        }
                    });
                    return shareFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getContext().getString(R.string.project);
                case 1:
                    return getContext().getString(R.string.share_project);
                default:
                    return null;
            }
        }

        void showProjects() {
            mode = 0;
            notifyDataSetChanged();
        }

        void showShare() {
            mode = 1;
            notifyDataSetChanged();
        }

        void showFiltered(String typeName, int typeId) {
            filterName = typeName;
            filterValue = typeId;
            mode = 2;
            notifyDataSetChanged();
        }

        void showSelected(int projectId) {
            // Only the id is stored, in filterValue. filterName keeps whatever the last
            // showFiltered call set.
            filterValue = projectId;
            mode = 3;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Hand the pending mode to the project page while the pager refreshes
            if (object instanceof ProjectFragment) {
                ((ProjectFragment) object).update(mode, filterName, filterValue);
            }
            // The position answer itself comes from BaseFragmentPagerAdapter. This override only
            // adds the mode hand-off to the project page.
            return super.getItemPosition(object);
        }
    }
}
