/*
 * Fetches the comic list through ComicApi and shows it as a RecyclerView grid whose column count
 * depends on screen size and orientation. onCreate works out the portrait and landscape column
 * counts once from display metrics, inflates the layout and starts the request, with a progress
 * bar visible until a callback arrives. The grid is applied only after a successful load creates
 * the adapter, and onConfigurationChanged reapplies it for the new orientation. Subclasses decide
 * what a tap on a comic does through onComicSelected.
 */
package com.jaldavel.finance.comic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;

import java.util.List;

import unnamed.AppUtils;
import com.jaldavel.android.R;
import unnamed.ComicApi;
import unnamed.ComicBook;
import unnamed.ComicClickListener;
import unnamed.ComicListAdapter;
import unnamed.DimensionUtil;
import unnamed.GridSpacingDecoration;
import unnamed.Toaster;

public abstract class BaseComicListActivity extends BaseActivity {
    /**
     * Kept so the previous spacing decoration can be removed before a new one is added for a
     * different span count.
     */
    private GridSpacingDecoration itemDecoration;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Both counts are set once in initColumnCounts and only read afterwards by applyGridLayout.
     */
    private int portraitColumns;
    private int landscapeColumns;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppUtils.isAllowed(this)) finish();
        initColumnCounts();
        setContentView(R.layout.activity_commic_list);
        progressBar = findViewById(R.id.activity_comic_list_pb);
        loadComicList();
    }

    /**
     * Each count is the usable width (the screen side minus 8dp) divided by the 108dp cover width.
     * The shorter side is used for portrait and the longer side for landscape. At density 2 on a
     * 1080x1920 px screen, spacing is 16 and cover width 216, so portrait gets (1080-16)/216 = 4
     * columns and landscape gets (1920-16)/216 = 8.
     */
    private void initColumnCounts() {
        int spacing = (int) DimensionUtil.dpToPx(this, 8);
        int coverWidth = (int) DimensionUtil.dpToPx(this, 108);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int portraitWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - spacing;
        int landscapeWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) - spacing;

        portraitColumns = portraitWidth / coverWidth;
        landscapeColumns = landscapeWidth / coverWidth;

        // A side narrower than one cover gives 0 columns, and GridLayoutManager needs a span count
        // of at least 1, so fixed fallbacks are used.
        if (portraitColumns <= 0) portraitColumns = 3;
        if (landscapeColumns <= 0) landscapeColumns = 5;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the list has loaded, recyclerView is still null and applyGridLayout returns
        // without doing anything.
        applyGridLayout(newConfig.orientation);
    }

    /**
     * Called with the comic whose cover was tapped in the grid.
     */
    protected abstract void onComicSelected(ComicBook comicBook);

    /**
     * Each callback hides the progress bar. Both failure paths only show a toast and leave the
     * grid empty, so there is no retry here.
     */
    private void loadComicList() {
        progressBar.setVisibility(View.VISIBLE);
        ComicApi.getInstance().loadComicBooks(new ComicApi.Callback<List<ComicBook>>() {
            @Override
            public void onNoNetwork() {
                progressBar.setVisibility(View.GONE);
                Toaster.showToast(R.string.no_network, BaseComicListActivity.this);
            }

            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                Toaster.showToast(errorMessage, BaseComicListActivity.this);
            }

            @Override
            public void onSuccess(List<ComicBook> result) {
                progressBar.setVisibility(View.GONE);
                showComicList(result);
            }
        });
    }

    /**
     * recyclerView is assigned only here, so the grid can be laid out only after the first
     * successful load. Clicks from the adapter are forwarded to the subclass's onComicSelected.
     */
    private void showComicList(List<ComicBook> result) {
        recyclerView = findViewById(R.id.activity_comic_list_rv);
        recyclerView.setAdapter(new ComicListAdapter(result, new ComicClickListener() {
            @Override
            public void onComicClick(ComicBook comicBook) {
                onComicSelected(comicBook);
            }
        }));
        applyGridLayout(getResources().getConfiguration().orientation);
    }

    /**
     * Any orientation other than portrait, including undefined, uses the landscape count. The old
     * decoration is removed first; without that, each call would stack another spacing decoration
     * on the same list.
     */
    private void applyGridLayout(int orientation) {
        if (recyclerView == null) return;
        int spanCount = orientation == Configuration.ORIENTATION_PORTRAIT
                ? portraitColumns
                : landscapeColumns;
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setLayoutManager(layoutManager);

        if (itemDecoration != null) recyclerView.removeItemDecoration(itemDecoration);
        int spacing = (int) DimensionUtil.dpToPx(this, 8);
        itemDecoration = new GridSpacingDecoration(spanCount, spacing, true);
        recyclerView.addItemDecoration(itemDecoration);
    }
}
