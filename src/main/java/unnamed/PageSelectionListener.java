/*
 * Implementers receive only 0 or 2, and are called after the pages have already been re-centred on
 * page 1.
 */
package unnamed;

/**
 * Told by InfinitePageView when a swipe has settled on the first (0) or last (2) of its three pages.
 */
public interface PageSelectionListener {

    void onPageChanged(int page);
}
