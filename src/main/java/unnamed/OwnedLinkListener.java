/*
 * Adds the menu and share callbacks to those of SharedLinkListener. Both receive the tapped view
 * and the link of its row.
 */
package unnamed;

import android.view.View;

/**
 * Taps on one of the user's own share links: the row, its menu button and its share button.
 */
public interface OwnedLinkListener extends SharedLinkListener {
    void onLinkMenuClick(View v, ShareLink link);

    void onLinkShare(View v, ShareLink link);
}
