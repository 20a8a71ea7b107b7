/*
 * Extends SharedLinkAdapter by overriding bindButtons for each row. The listener is kept both in
 * the superclass and here, typed here as OwnedLinkListener so the two extra callbacks can be
 * reached.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.jaldavel.android.R;

import java.util.List;

/**
 * Rows of the user's own share links, each with a menu button and a share button.
 */
public class OwnedLinkAdapter extends SharedLinkAdapter {
    private final OwnedLinkListener listener;

    public OwnedLinkAdapter(Context context, List<ShareLink> links, OwnedLinkListener listener) {
        super(context, links, listener);
        this.listener = listener;
    }

    @Override
    protected void bindButtons(View row, final ShareLink link) {
        View menu = row.findViewById(R.id.item_share_link_menu_iv);
        // Both buttons are made visible in every row of this adapter. Each click handler captures
        // the link of its own row, so a tap reports that row's link together with the tapped view.
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLinkMenuClick(v, link);
            }
        });
        View share = row.findViewById(R.id.item_share_link_share_iv);
        share.setVisibility(View.VISIBLE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLinkShare(v, link);
            }
        });
    }
}
