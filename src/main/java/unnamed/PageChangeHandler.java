/*
 * Two callbacks work together on InfinitePageView's shared state. onPageSelected records the shown
 * page. When scrolling goes idle, onPageScrollStateChanged reads that page back and rotates the
 * page list so the shown layout sits at index 1. The adapter is then refreshed before the pager
 * jumps, so the jump lands on the rotated list.
 */
package unnamed;

import android.support.v4.view.ViewPager;

import com.jaldavel.android.InfinitePageView;

import java.util.LinkedList;

/**
 * Keeps InfinitePageView endless: once a swipe settles on page 0 or 2, the pages are rotated so
 * the shown page is the middle one again, and the listener is told which end was reached.
 */
public class PageChangeHandler implements ViewPager.OnPageChangeListener {

    private final InfinitePageView pageView;

    public PageChangeHandler(InfinitePageView pageView) {
        this.pageView = pageView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The stored page is read back only once scrolling has settled.
        InfinitePageView.setCurrentPage(pageView, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int page = InfinitePageView.getCurrentPage(pageView);
        // Nothing is done mid-scroll or when the middle page is already shown.
        if (state != ViewPager.SCROLL_STATE_IDLE || page == 1) {
            return;
        }
        LinkedList pages = InfinitePageView.getPageLayouts(pageView);
        // With pages A, B, C and C shown (page 2), the list becomes B, C, A, so C is at index 1.
        // With A shown (page 0), it becomes C, A, B.
        if (page == 2) {
            pages.addLast(pages.removeFirst());
        } else {
            pages.addFirst(pages.removeLast());
        }
        pageView.getAdapter().notifyDataSetChanged();
        // false makes the jump without animation, so the user sees no movement back to the middle.
        pageView.setCurrentItem(1, false);
        PageSelectionListener listener = InfinitePageView.getListener(pageView);
        if (listener != null) {
            listener.onPageChanged(page);
        }
    }
}
