/*
 * A three-page PagerAdapter whose pages come from InfinitePageView's layout list, in the list's
 * current order. Returning POSITION_NONE for every page makes notifyDataSetChanged tear down and
 * re-add all three pages, so a new list order shows up on screen.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jaldavel.android.InfinitePageView;

/**
 * Shows InfinitePageView's three page layouts in their current order; every page is rebuilt on a
 * data change because the pages rotate.
 */
public class InfinitePagerAdapter extends PagerAdapter {

    private final InfinitePageView pageView;

    public InfinitePagerAdapter(InfinitePageView pageView) {
        this.pageView = pageView;
    }

    /**
     * Always three (previous, shown, next): the view is set up with this adapter before its pages
     * are added, and starts on the middle one.
     */
    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, because instantiateItem returns the added view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The list index matches the pager position 0 to 2; the list must hold at least three
        // views.
        View page = (View) InfinitePageView.getPageLayouts(pageView).get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
