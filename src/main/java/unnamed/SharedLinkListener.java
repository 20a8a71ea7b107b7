/*
 * SharedLinkAdapter calls it with the link of the tapped row.
 */
package unnamed;

/**
 * A tap on a share link in the link list.
 */
public interface SharedLinkListener {
    void onLinkClick(ShareLink link);
}
