/*
 * Lists every project from DatabaseManager in a RecyclerView and hands the choice back to the
 * caller. The activity is itself the ProjectListener passed to ProjectAdapter, which also supplies
 * the project array and the item layout. onProjectSelected puts the chosen project's hash key into
 * the result and finishes.
 */
package com.jaldavel.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;

import com.jaldavel.android.R;
import unnamed.BaseRecyclerAdapter;
import unnamed.DatabaseManager;
import unnamed.Project;
import unnamed.ProjectListener;

/**
 * Lists projects from DatabaseManager. Picking one returns its hash key as EXTRA_PROJECT_HASH_KEY with
 * RESULT_OK. Leaving without a pick keeps the default RESULT_CANCELED.
 */
public class SelectProjectActivity extends BaseActivity implements ProjectListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_project);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_select_project_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The project array is read once, at creation; projects added later do not appear until
        // the activity is created again.
        recyclerView.setAdapter(new ProjectAdapter(DatabaseManager.getInstance().getProjects(), this));
    }

    @Override
    public void onProjectSelected(Project project) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PROJECT_HASH_KEY", project.getHashKey());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Static, so it keeps no hidden reference to the activity; the only link back is the listener
     * it is given.
     */
    static class ProjectAdapter extends BaseRecyclerAdapter {
        private Project[] projects;
        private ProjectListener listener;
        /**
         * Private, so only the enclosing activity creates it.
         */
        private ProjectAdapter(Project[] projects, ProjectListener listener) {
            this.projects = projects;
            this.listener = listener;
        }

        @Override
        public Object getListener() {
            return listener;
        }

        @Override
        public Object getItem(int position) {
            return projects[position];
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_project;
        }

        @Override
        public int getItemCount() {
            // The row count is the array length, so an empty array shows an empty list.
            return projects.length;
        }

        @Override
        public View.OnClickListener getItemClickListener() {
            // No item click listener is supplied here; the listener returned by getListener is the
            // only callback the adapter gets.
            return null;
        }
    }
}
