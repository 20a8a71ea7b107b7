/*
 * Feeds a collection widget. The host calls onDataSetChanged to reload, then getCount and
 * getViewAt for each row. The reload reads all cards from DatabaseManager and keeps only
 * phone-barcode ones in carriers, which is the only state shared with the row calls. Each row is
 * built with a fill-in intent that the widget's click template completes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the phone-barcode widget: one per phone-barcode carrier. A tap sends the carrier,
 * serialized, in the fill-in intent under com.jaldavel.widget.EXTRA_BYTE_ARRAY_CARRIER.
 */
public class PhoneBarcodeViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    /**
     * Empty until the first reload, so the widget shows no rows before onDataSetChanged runs.
     */
    private List<Card> carriers = new ArrayList<Card>();

    public PhoneBarcodeViewsFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The filtered list is built separately and assigned in one step, rather than filled in
        // place while the row calls read it.
        List<Card> list = new ArrayList<Card>();
        for (Card card : DatabaseManager.getInstance().listAllCards()) {
            // A card is kept only when its type equals PHONE_BAR_CODE.
            if (card.cardType == PaymentSubcategory.PHONE_BAR_CODE) {
                list.add(card);
            }
        }
        carriers = list;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return carriers.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Card carrier = carriers.get(position);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_phone_barcode_item);
        views.setTextViewText(R.id.widget_phone_barcode_item_name_tv, carrier.cardName);
        views.setTextViewText(R.id.widget_phone_barcode_item_no_tv, carrier.cardNo);
        Intent fillInIntent = new Intent();
        // The whole card travels as a serialized byte array that the receiver has to deserialize.
        // Extras set here are merged into the widget's click template when the row is tapped.
        fillInIntent.putExtra("com.jaldavel.widget.EXTRA_BYTE_ARRAY_CARRIER", AppUtils.serialize(carrier));
        views.setOnClickFillInIntent(R.id.widget_phone_barcode_item_ll, fillInIntent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the row positions.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
