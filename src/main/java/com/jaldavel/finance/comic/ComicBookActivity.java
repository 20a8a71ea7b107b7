/*
 * Comic page reader. It loads a comic's page image URLs and, when a section number is given,
 * narrows them to that section's page range, then shows them in a RecyclerView. The list pages
 * horizontally with snapping in portrait and scrolls vertically in landscape. The first page image
 * is fetched with Glide to work out the landscape row height; only then is the orientation
 * applied, and each switch rebuilds the layout manager and adapter. Bitmaps live in an LruCache
 * shared with PageAdapter: preloadAround requests nearby pages and refreshes each row as its image
 * arrives. currentPage is shared by the scroll listener, the seek bar and the orientation and
 * section switches so the position survives a rebuild, and a tap on the list toggles the settings
 * overlay.
 */
package com.jaldavel.finance.comic;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaldavel.android.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import com.jaldavel.android.R;
import unnamed.ComicApi;
import unnamed.ComicBook;
import unnamed.Toaster;
import unnamed.ViewVisibilityUtil;

public class ComicBookActivity extends BaseActivity {

    /**
     * Number of pages requested on each side of the current one, so up to 7 positions are covered
     * per call.
     */
    private static final int PRELOAD_NUMBER = 3;
    private ComicBook comicBook;
    /**
     * Zero-based index into displayUrls of the page being read.
     */
    private int currentPage = 0;
    private com.jaldavel.finance.comic.ComicRecyclerView pageRecyclerView;
    private com.jaldavel.finance.comic.ComicSeekBar pageSeekBar;
    private android.view.View settingsLayout;
    private android.widget.TextView pageTextView;
    private PagerSnapHelper snapHelper;
    /**
     * Values are either real page bitmaps or a 1x1 placeholder marking a request in flight.
     * PageAdapter treats the placeholder as not yet loaded.
     */
    private android.util.LruCache<java.lang.String, android.graphics.Bitmap> bitmapCache;
    /**
     * -1 when the intent has no EXTRA_SECTION_NUMBER; the whole comic is then shown and section
     * navigation is hidden.
     */
    private int sectionNumber;
    private java.util.List<java.lang.String> pageUrls;
    /**
     * Row height in pixels used for pages in landscape, computed from the first page's aspect
     * ratio.
     */
    private float pageRatio;
    /**
     * Either a new list holding one section's URLs or the pageUrls list itself.
     */
    private java.util.List<java.lang.String> displayUrls;

    /**
     * The window runs from position-3 to position+3 and is clipped to the list. At position 1 with
     * 10 pages, indices -2 and -1 are skipped and 0 to 4 are requested. Only URLs with no cache
     * entry at all are requested.
     */
    private void preloadAround(int position) {
        for (int i = position - PRELOAD_NUMBER; i < position + PRELOAD_NUMBER + 1; i++) {
            if (i < 0 || i >= displayUrls.size()) continue;
            final String imageUrl = displayUrls.get(i);
            if (bitmapCache.get(imageUrl) == null) {
                // 1x1 placeholder marks the page as already requested
                bitmapCache.put(imageUrl, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                Glide.with(this).load(imageUrl)
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                // The real bitmap replaces the placeholder. The row refresh is
                                // posted to the RecyclerView and goes to whichever adapter is
                                // attached when it runs. The row is found with indexOf, so it is
                                // the first position holding that URL.
                                bitmapCache.put(imageUrl, resource);
                                pageRecyclerView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                RecyclerView.Adapter adapter = pageRecyclerView.getAdapter();
                                                if (adapter != null)
                                                    adapter.notifyItemChanged(displayUrls.indexOf(imageUrl));
                                            }
                                        });
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // Dropping the placeholder lets a later preload request the page again.
                                bitmapCache.remove(imageUrl);
                            }
                        });
            }
        }
    }

    /**
     * Switches to the other orientation; any value other than portrait counts as landscape and
     * switches to portrait.
     */
    public void onChangeOrientationClick(View view) {
        applyOrientation(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? Configuration.ORIENTATION_LANDSCAPE
                        : Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * initViews runs before loadPages so that the callbacks find the seek bar, overlay and list
     * already bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comicBook = (ComicBook) getIntent().getSerializableExtra("EXTRA_COMIC_BOOK");
        sectionNumber = getIntent().getIntExtra("EXTRA_SECTION_NUMBER", -1);
        setContentView(R.layout.activity_comic_book);
        initViews();
        loadPages();
    }

    /**
     * The progress bar stays visible after a successful URL fetch; it is hidden once the first
     * page image loads or fails.
     */
    private void loadPages() {
        final ProgressBar progressBar = findViewById(R.id.activity_comic_book_pb);
        progressBar.setVisibility(View.VISIBLE);
        ComicApi.getInstance().loadPages(comicBook.getId(), new ComicApi.Callback<List<String>>() {
            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                Toaster.showToast(errorMessage, com.jaldavel.finance.comic.ComicBookActivity.this);
            }

            @Override
            public void onNoNetwork() {
                progressBar.setVisibility(View.GONE);
                Toaster.showToast(R.string.no_network, com.jaldavel.finance.comic.ComicBookActivity.this);
            }

            @Override
            public void onSuccess(List<String> result) {
                pageUrls = result;
                showPages(progressBar);
            }
        });
    }

    /**
     * A null or empty URL list only hides the progress bar. No cache or adapter is created on that
     * path.
     */
    private void showPages(ProgressBar progressBar) {
        if (pageUrls != null && pageUrls.size() > 0) {
            initBitmapCache();
            loadPageImage(progressBar);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the orientation forced by applyOrientation or chooseOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDestroy();
    }

    /**
     * Section pages are one-based and both ends are inclusive: startPage 5 and endPage 8 give
     * indices 4 to 7, four URLs. Without a matching section, every page is shown.
     */
    private void loadPageImage(final ProgressBar progressBar) {
        final ComicBook.ComicSection section = comicBook.getSection(sectionNumber);
        if (section != null) {
            displayUrls = new ArrayList<>();
            for (int i = section.getStartPage() - 1; i < section.getEndPage(); i++) {
                displayUrls.add(pageUrls.get(i));
            }
        } else {
            displayUrls = pageUrls;
        }
        final String firstPageUrl = displayUrls.get(0);
        Glide.with(this).load(firstPageUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        bitmapCache.put(firstPageUrl, resource);
                        int height = resource.getHeight();
                        int width = resource.getWidth();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int screenWidth = displayMetrics.widthPixels;
                        int screenHeight = displayMetrics.heightPixels;
                        // The math is integer: the longer screen side times the image height,
                        // divided by the image width. For a 1080x1920 screen and an 800x1200
                        // image, 1920*1200/800 gives 2880 px per landscape row.
                        pageRatio = Math.max(screenWidth, screenHeight) * height / width;
                        updatePageUi();
                        // Only this path attaches an adapter after loading, and it uses the
                        // current orientation and currentPage.
                        applyOrientation(getResources().getConfiguration().orientation);
                        progressBar.setVisibility(View.GONE);
                        ViewVisibilityUtil.show(settingsLayout);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // On failure the overlay is shown but no adapter is attached, and
                        // pageRatio keeps its previous value.
                        progressBar.setVisibility(View.GONE);
                        ViewVisibilityUtil.show(settingsLayout);
                        Toaster.showToast(R.string.no_network, com.jaldavel.finance.comic.ComicBookActivity.this);
                    }
                });
    }

    /**
     * The cache gets half of the maximum heap, measured in KB. With a 256 MB heap that is 262144
     * KB, giving a 131072 KB budget. A 1x1 placeholder is 4 bytes, so it counts as 0 KB.
     */
    private void initBitmapCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 2;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOf(String pageUrl, Bitmap bitmap) {
                return byteSize(pageUrl, bitmap);
            }

            protected int byteSize(String pageUrl, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The seek bar maximum is size-1, so its progress maps directly to a zero-based index. The
     * section label is set only when reading a single section.
     */
    private void updatePageUi() {
        ((TextView) findViewById(R.id.activity_comic_book_total_page_tv))
                .setText(String.valueOf(displayUrls.size()));
        if (sectionNumber != -1)
            ((TextView) findViewById(R.id.activity_comic_book_section_tv))
                    .setText(String.valueOf(sectionNumber));

        pageSeekBar.setProgress(0);
        pageSeekBar.setMax(displayUrls.size() - 1);
    }

    /**
     * Landscape uses a vertical list with rows of fixed height pageRatio and no snapping. Portrait
     * uses a horizontal list with snapping, reversed when the comic is marked reversed, and rows
     * keep their layout height. A new adapter is built every time, then currentPage is restored
     * and its neighbours are preloaded.
     */
    private void applyOrientation(int orientation) {
        ImageView orientationImageView = findViewById(R.id.activity_comic_book_orientation_iv);
        PageAdapter pageAdapter;
        RecyclerView.LayoutManager layoutManager;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            orientationImageView.setImageResource(R.drawable.ic_swap_horiz_white_24dp);

            // The snap helper is detached below, so vertical scrolling in landscape is free rather
            // than one page at a time.
            layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            pageAdapter = new PageAdapter(bitmapCache, displayUrls, pageRatio);
            snapHelper.attachToRecyclerView(null);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationImageView.setImageResource(R.drawable.ic_swap_vert_white_24dp);

            layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, comicBook.isReversed());
            pageAdapter = new PageAdapter(bitmapCache, displayUrls);
            snapHelper.attachToRecyclerView(pageRecyclerView);
        }
        pageRecyclerView.setLayoutManager(layoutManager);
        pageRecyclerView.setAdapter(pageAdapter);
        pageRecyclerView.scrollToPosition(currentPage);
        preloadAround(currentPage);
    }

    /**
     * The order matters: bindViews sets up the seek bar and overlay used by the scroll listener,
     * and chooseOrientation then requests a starting orientation from the screen size.
     */
    private void initViews() {
        bindViews();
        setupRecyclerView();
        chooseOrientation();
    }

    /**
     * The overlay starts hidden and is shown once the first page image loads or fails.
     */
    private void bindViews() {
        settingsLayout = findViewById(R.id.activity_comic_book_setting_ll);
        settingsLayout.setVisibility(View.GONE);

        pageTextView = findViewById(R.id.activity_comic_book_page_tv);
        pageTextView.setText(String.valueOf(currentPage + 1));

        // Without a section, the next and previous arrows and the section label are hidden.
        if (sectionNumber == -1) {
            findViewById(R.id.activity_comic_book_next_iv).setVisibility(View.GONE);
            findViewById(R.id.activity_comic_book_previous_iv).setVisibility(View.GONE);
            findViewById(R.id.activity_comic_book_section_tv).setVisibility(View.GONE);
        } else {
            View.OnClickListener onNextPreviousClickListener =
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onNavClick(view);
                        }
                    };
            findViewById(R.id.activity_comic_book_next_iv).setOnClickListener(onNextPreviousClickListener);
            findViewById(R.id.activity_comic_book_previous_iv).setOnClickListener(onNextPreviousClickListener);
        }

        pageSeekBar = findViewById(R.id.activity_comic_book_sb);
        pageSeekBar.setReverse(comicBook.isReversed());
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The page label follows the thumb while dragging, but the list jumps only when
                // the drag ends.
                pageTextView.setText(String.valueOf((i + 1)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb moves the list to that zero-based page and preloads around
                // it.
                currentPage = seekBar.getProgress();
                pageRecyclerView.scrollToPosition(currentPage);
                preloadAround(currentPage);
            }
        });

        // The reading-direction toggle is hidden, but its handler is still attached.
        View toggleSwap = findViewById(R.id.activity_comic_book_toggle_swap_tv);
        toggleSwap.setVisibility(View.GONE);
        toggleSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOrientation(getResources().getConfiguration().orientation);
            }

            private void toggleOrientation(int currentOrientation) {
                // Flips the reading direction, then rebuilds the list so the horizontal layout
                // manager picks up the new reverse flag, and mirrors the seek bar to match.
                comicBook.setReversed(!comicBook.isReversed());
                applyOrientation(currentOrientation);
                pageSeekBar.setReverse(comicBook.isReversed());
                pageSeekBar.requestLayout();
            }
        });
    }

    /**
     * A switch happens only when comicBook has a section next to the current one; otherwise a
     * toast reports that the edge has been reached.
     */
    private void onNavClick(View view) {
        if (sectionNumber == -1) return;
        int i = view.getId();
        if (i == R.id.activity_comic_book_next_iv) {
            if (comicBook.getSection(sectionNumber + 1) == null) {
                Toaster.showToast("已經是最新回", this);
                return;
            }
            showNextSection(getResources().getConfiguration().orientation);
        } else if (i == R.id.activity_comic_book_previous_iv) {
            if (comicBook.getSection(sectionNumber - 1) == null) {
                Toaster.showToast("已經是第一回", this);
                return;
            }
            showPreviousSection(getResources().getConfiguration().orientation);
        }
    }

    /**
     * Resets to the first page, keeps the orientation locked, detaches the adapter and moves to
     * the next section number. loadPageImage then rebuilds displayUrls and, once the first image
     * loads, the adapter.
     */
    public void showNextSection(int currentOrientation) {
        currentPage = 0;
        setRequestedOrientation(
                currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        pageRecyclerView.setAdapter(null);
        sectionNumber++;
        final ProgressBar progressBar = findViewById(R.id.activity_comic_book_pb);
        progressBar.setVisibility(View.VISIBLE);
        loadPageImage(progressBar);
    }

    /**
     * Mirrors showNextSection but moves to the previous section number.
     */
    public void showPreviousSection(int currentOrientation) {
        currentPage = 0;
        setRequestedOrientation(
                currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        pageRecyclerView.setAdapter(null);
        sectionNumber--;
        final ProgressBar progressBar = findViewById(R.id.activity_comic_book_pb);
        progressBar.setVisibility(View.VISIBLE);
        loadPageImage(progressBar);
    }

    /**
     * The snap helper is created here but attached only by applyOrientation. A tap on the list
     * shows or hides the settings overlay.
     */
    private void setupRecyclerView() {
        snapHelper = new PagerSnapHelper();
        pageRecyclerView = findViewById(R.id.activity_comic_book_rv);
        pageRecyclerView.setMyOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsLayout.isShown())
                    ViewVisibilityUtil.hide(settingsLayout);
                else
                    ViewVisibilityUtil.show(settingsLayout);
            }
        });
        pageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When the first visible position changes, currentPage, the seek bar and the
                // preload window follow it. An empty list reports -1, which preloadAround clips
                // away.
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (currentPage != pos) {
                    currentPage = pos;
                    pageSeekBar.setProgress(currentPage);
                    preloadAround(pos);
                }
                // Reaching the edge of the list brings the overlay back so navigation controls are
                // available.
                if (isAtEdge() && !settingsLayout.isShown())
                    ViewVisibilityUtil.show(settingsLayout);
            }

            // True when the list can no longer scroll towards its start (portrait) or end (landscape)
            private boolean isAtEdge() {
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? !pageRecyclerView.canScrollHorizontally(-1)
                        : !pageRecyclerView.canScrollVertically(1);
            }
        });
    }

    // Screens with a diagonal of 6.5 inches or more start in portrait, smaller ones in landscape
    private void chooseOrientation() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float yInches = displayMetrics.heightPixels / displayMetrics.ydpi;
        float xInches = displayMetrics.widthPixels / displayMetrics.xdpi;
        // A 1080x1920 screen at 440 dpi on both axes measures about 2.45 by 4.36 inches, a
        // diagonal of about 5.0, so it starts in landscape.
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        if (diagonalInches >= 6.5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Shows pages from the shared bitmap cache without loading images itself; a page that is not
     * ready shows its progress bar until preloadAround refreshes the row.
     */
    public static class PageAdapter extends RecyclerView.Adapter {
        private List<String> pageUrls;
        private final LruCache<String, Bitmap> bitmapCache;
        /**
         * 0 means rows keep the height from the item layout; a non-zero value fixes each row's
         * height in pixels.
         */
        private float pageRatio;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindPage((PageViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPageHolder(parent, viewType);
        }

        PageAdapter(LruCache<String, Bitmap> bitmapCache, List<String> pageUrls) {
            this(bitmapCache, pageUrls, 0);
        }

        PageAdapter(LruCache<String, Bitmap> bitmapCache, List<String> pageUrls, float pageRatio) {
            this.bitmapCache = bitmapCache;
            this.pageUrls = pageUrls;
            this.pageRatio = pageRatio;
        }

        public com.jaldavel.finance.comic.ComicBookActivity.PageAdapter.PageViewHolder createPageHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comic_page, parent, false);
            // Only the landscape constructor passes a ratio, so portrait rows are left at their
            // inflated size.
            if (pageRatio != 0) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The float is truncated, so 2880.0 becomes a 2880 px row height.
                layoutParams.height = (int) pageRatio;
                view.setLayoutParams(layoutParams);
            }
            return new PageViewHolder(view);
        }

        public void bindPage(com.jaldavel.finance.comic.ComicBookActivity.PageAdapter.PageViewHolder viewHolder, int position) {
            String pageUrl = pageUrls.get(position);
            Bitmap bitmap = bitmapCache.get(pageUrl);
            // Any bitmap with a side of 1 px is treated as the placeholder, so the loading bar
            // stays visible for that row.
            if (bitmap != null && bitmap.getHeight() > 1 && bitmap.getWidth() > 1) {
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.pageImage.setImageBitmap(bitmap);
            } else {
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
                viewHolder.pageImage.setImageBitmap(null);
            }
        }

        @Override
        public int getItemCount() {
            return pageUrls.size();
        }

        /**
         * Holds the page image and its loading bar, looked up once per inflated row.
         */
        public static class PageViewHolder extends RecyclerView.ViewHolder {
            private final ImageView pageImage;
            private final ProgressBar loadingBar;

            public PageViewHolder(View view) {
                super(view);
                pageImage = view.findViewById(R.id.item_comic_page_iv);
                loadingBar = view.findViewById(R.id.item_comic_page_pb);
            }
        }
    }

}
