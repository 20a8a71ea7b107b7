/*
 * Adds up amountToMain over the group's items and derives the colour from the key's hash.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

/**
 * The total of one group of share-link records, in the main currency, with a colour that tells
 * the group's tag apart.
 */
public class SummaryItem {

    public final String label;
    public final int color;
    public final double total;

    public SummaryItem(Context context, String key, List<LedgerItem> items) {
        label = key;
        // The hue is the low hash byte scaled to 0–360, so byte 128 gives 180. Equal keys share a
        // colour, and with only 256 hues different keys may collide.
        color = Color.HSVToColor(new float[]{(key.hashCode() & 0xff) * 360f / 256, 0.7f, 0.8f});
        double sum = 0;
        for (LedgerItem item : items) {
            sum += MoneyUtils.parseDoubleSafe(item.getAmountToMain());
        }
        total = sum;
    }
}
