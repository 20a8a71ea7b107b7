/*
 * Builds a ShareRecord from one JSON object of a share-link reply. It fills the inherited Record
 * fields through their setters and keeps the payment account, image URLs and deletable flag in its
 * own fields. The selection flag is plain UI state that starts false and changes only through
 * setSelected.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One record of a share link as the server sends it, with the shared account it belongs to and
 * the URLs of its images. The hash key is kept as a record's is (getInPaymentNote).
 */
public class ShareRecord extends Record implements LedgerItem {

    private String paymentUserEmail;
    private String paymentHashKey;
    private String[] images;
    private boolean selectable;
    private boolean selected;

    static ShareRecord fromJson(JSONObject o) {
        ShareRecord record = new ShareRecord();
        record.setInPaymentNote(o.optString("hash_key"));
        record.setDate(o.optString("date"));
        record.setCategoryName(o.optString("category"));
        record.setSubcategoryName(o.optString("subcategory"));
        // Missing amounts become the text "0" instead of the empty string that optString gives for
        // the other absent keys.
        record.setAmount(o.optString("amount", "0"));
        record.setAmountToMain(o.optString("amount_to_main", "0"));
        record.setCurrencyCode(o.optString("currency_code"));
        record.setRemark(o.optString("remark"));
        // With a null fallback, these two stay null when the key is absent, unlike the string
        // fields above.
        record.paymentUserEmail = o.optString("payment_user_email", null);
        record.paymentHashKey = o.optString("payment_hash_key", null);
        record.selectable = o.optBoolean("deletable");
        JSONArray urls = o.optJSONArray("images");
        // images is never null: a missing array gives a zero-length one, so callers can loop over
        // it without a check.
        record.images = new String[urls == null ? 0 : urls.length()];
        for (int i = 0; i < record.images.length; i++) {
            record.images[i] = urls.optString(i);
        }
        return record;
    }

    public String getPaymentUserEmail() {
        return paymentUserEmail;
    }

    public String getPaymentHashKey() {
        return paymentHashKey;
    }

    /**
     * Image URLs, which may hold the "$url1" host placeholder.
     */
    public String[] getImages() {
        return images;
    }

    /**
     * Only records the server marks deletable can be selected.
     */
    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Records are summed per category.
     */
    @Override
    public String getGroupKey() {
        return getCategoryName();
    }
}
