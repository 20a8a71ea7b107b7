/*
 * Shows one comic's details and a paged list of its sections that grows as the user scrolls.
 * onCreate reads the comic from the intent and the saved sort order from activity preferences,
 * binds the layout, then prepares the intro text, order button and list, requests page 1 and
 * attaches the scroll listener. Each page is requested as an RxJava stream on the io scheduler and
 * delivered on the main thread, where it is merged into comicBook and appended to SectionAdapter.
 * requestSubscription doubles as an in-flight flag: it is non-null while a request runs and is
 * reset to null on completion or error, which gates loads triggered by scrolling. Changing the
 * order clears the list and restarts from page 1.
 */
package com.jaldavel.finance.comic;

import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import com.jaldavel.android.R;
import unnamed.BaseRecyclerAdapter;
import unnamed.ComicApi;
import unnamed.ComicBook;
import unnamed.ComicSectionsBinding;
import unnamed.DataBinder;
import unnamed.SectionClickListener;
import unnamed.SectionResponse;
import unnamed.Toaster;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public abstract class BaseComicSectionsActivity extends BaseActivity implements SectionClickListener {
    private RecyclerView sectionRecyclerView;
    /**
     * Read from the EXTRA_COMIC_BOOK intent extra. Loaded sections accumulate in it through
     * addSections.
     */
    public ComicBook comicBook;
    private DividerItemDecoration dividerDecoration;
    /**
     * Non-null only while a section request is running; the completion and error handlers reset
     * it.
     */
    private Disposable requestSubscription;
    private View loadingView;
    /**
     * Persisted in activity preferences under PREF_KEY_ORDER_ASC and true when nothing has been
     * saved yet.
     */
    private boolean ascending;
    /**
     * One-based page of sections requested last. The error handler sets it to Integer.MAX_VALUE,
     * and scroll loading then depends on comicBook.hasMorePages for that value.
     */
    private int pageNumber = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        comicBook = (ComicBook) getIntent().getSerializableExtra("EXTRA_COMIC_BOOK");
        ascending = getPreferences(MODE_PRIVATE).getBoolean("PREF_KEY_ORDER_ASC", true);

        ComicSectionsBinding comicSectionsBinding = DataBinder.setContentView(this, R.layout.activity_comic_sections);
        comicSectionsBinding.setComicBook(comicBook);
        getSupportActionBar().setTitle(comicBook.getName());
        loadingView = findViewById(R.id.activity_comic_sections_loading_fl);

        setupIntroduceTextView();
        updateOrderButton();
        setupSectionRecyclerList();
        loadSections();
        setupScrollListener();
    }

    @Override
    public void onDestroy() {
        // Disposing stops the result handlers from touching views and adapters after the activity
        // is gone.
        if (requestSubscription != null) requestSubscription.dispose();
        super.onDestroy();
    }

    /**
     * diff is the content bottom minus the bottom of the visible area. With a child bottom of
     * 3000, a view height of 1000 and scrollY 2000, diff is 0, so the next page is requested. This
     * happens only when no request is running and comicBook reports more pages for the current
     * number.
     */
    private void setupScrollListener() {
        NestedScrollView scrollView = findViewById(R.id.activity_comic_sections_sv);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = scrollView.getChildAt(0);
                int diff = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
                // if diff is zero or less, then the bottom has been reached
                if (diff <= 0) {
                    // Checking requestSubscription keeps repeated scroll events at the bottom from
                    // requesting the same next page several times.
                    if (requestSubscription == null && comicBook.hasMorePages(pageNumber)) {
                        pageNumber++;
                        loadSections();
                    }
                }
            }
        });
    }

    private void loadSections() {
        // Disposing any running request first means that, after an order change, results for the
        // old order are not appended to the cleared list.
        if (requestSubscription != null) requestSubscription.dispose();

        loadingView.setVisibility(View.VISIBLE);
        requestSubscription = ComicApi.getInstance().loadSections(comicBook.getId(), pageNumber, ascending)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<SectionResponse>() {
                            @Override
                            public void accept(SectionResponse response) {
                                // The adapter receives comicBook.getSections() after the response
                                // is merged in, and appendSections adds that whole list after the
                                // rows already shown.
                                comicBook.addSections(response);
                                SectionAdapter sectionAdapter = (SectionAdapter) sectionRecyclerView.getAdapter();
                                sectionAdapter.appendSections(comicBook.getSections());
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // Clearing the subscription reopens scroll loading. The page
                                // number is set to Integer.MAX_VALUE and the loading view is
                                // hidden.
                                requestSubscription = null;
                                pageNumber = Integer.MAX_VALUE;
                                loadingView.setVisibility(View.GONE);
                                Toaster.showToast(throwable.getMessage(), BaseComicSectionsActivity.this);
                            }
                        },
                        new Action() {
                            @Override
                            public void run() {
                                // The loading view stays visible while hasMorePages is still true
                                // for the current page.
                                requestSubscription = null;
                                if (!comicBook.hasMorePages(pageNumber)) loadingView.setVisibility(View.GONE);
                            }
                        });
    }

    /**
     * The label reflects the current value of ascending and is refreshed after each toggle.
     */
    private void updateOrderButton() {
        ((Button) findViewById(R.id.activity_comic_sections_order_btn))
                .setText(ascending ? "由前往後" : "由後往前");
    }

    /**
     * When the view already shows the full introduction, it is cut back to four lines. Otherwise
     * the shortened text is replaced with the full introduction, so repeated taps switch between
     * the two.
     */
    public void onIntroduceTextViewClick(View view) {
        TextView introductionTextView = (TextView) view;
        String introduction = comicBook.getIntroduction();
        if (introduction.contentEquals(introductionTextView.getText())) {
            ellipsizeIntro(introductionTextView);
        } else {
            introductionTextView.setText(introduction);
        }
    }

    /**
     * Flips the order, saves it with apply() so the next visit starts with the same order, then
     * empties the list and reloads from page 1.
     */
    public void onSectionOrderButtonClick(View view) {
        ascending = !ascending;
        getPreferences(MODE_PRIVATE).edit().putBoolean("PREF_KEY_ORDER_ASC", ascending).apply();
        updateOrderButton();
        SectionAdapter sectionAdapter = (SectionAdapter) sectionRecyclerView.getAdapter();
        sectionAdapter.clearSections();
        pageNumber = 1;
        loadSections();
    }

    /**
     * Line counts exist only after layout, so the cut waits for the first global layout. The
     * listener removes itself so the cut runs once and later layouts do not re-shorten the text.
     */
    private void setupIntroduceTextView() {
        TextView introductionTextView = findViewById(R.id.activity_comic_sections_intro_tv);
        introductionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                introductionTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                ellipsizeIntro(introductionTextView);
            }
        });
    }

    private void setupSectionRecyclerList() {
        sectionRecyclerView = findViewById(R.id.activity_comic_section_rv);
        sectionRecyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        sectionRecyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new SectionAdapter(new ArrayList<ComicBook.ComicSection>(), this);
        sectionRecyclerView.setAdapter(adapter);

        if (dividerDecoration != null) sectionRecyclerView.removeItemDecoration(dividerDecoration);
        dividerDecoration = new DividerItemDecoration(sectionRecyclerView.getContext(), layoutManager.getOrientation());
        sectionRecyclerView.addItemDecoration(dividerDecoration);
    }

    // Cuts the introduction after its fourth line and appends a "more" hint
    private void ellipsizeIntro(TextView introductionTextView) {
        Layout layout = introductionTextView.getLayout();
        if (introductionTextView.getLineCount() > 4) {
            // If the fourth line (index 3) ends at offset 120, ellipsisStart is 115, so characters
            // 0 to 115 (116 in all) are kept before the suffix. Taking five characters off leaves
            // room for the suffix on that line.
            int ellipsisStart = layout.getLineEnd(3) - 5;
            introductionTextView.setText(introductionTextView.getText().subSequence(0, ellipsisStart + 1) + " ...更多");
        }
    }

    /**
     * Adapter over the section list it was given, which it mutates directly through append and
     * clear. Tap handling is exposed as the SectionClickListener passed in, and it supplies no
     * plain OnClickListener.
     */
    public static class SectionAdapter extends BaseRecyclerAdapter {
        private SectionClickListener listener;
        private List<ComicBook.ComicSection> sections;

        SectionAdapter(List<ComicBook.ComicSection> sections, SectionClickListener listener) {
            this.sections = sections;
            this.listener = listener;
        }

        @Override
        public Object getItem(int position) {
            return sections.get(position);
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_comic_session;
        }

        @Override
        public Object getClickHandler() {
            return listener;
        }

        @Override
        public View.OnClickListener getOnClickListener() {
            return null;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        /**
         * Insertion starts at the old size: with 20 rows shown and 10 appended, rows 20 to 29 are
         * announced. The parameter shadows the field, so the count is the size of the appended
         * list.
         */
        public void appendSections(List<ComicBook.ComicSection> sections) {
            int positionStart = this.sections.size();
            this.sections.addAll(sections);
            notifyItemRangeInserted(positionStart, sections.size());
        }

        /**
         * A full refresh is signalled because every row is removed at once.
         */
        public void clearSections() {
            sections.clear();
            notifyDataSetChanged();
        }
    }
}
