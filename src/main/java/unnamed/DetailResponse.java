/*
 * Gson fills the private fields by their SerializedName keys, and the getters only return them.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One invoice as carrierInvDetail returns it: number, date (yyyyMMdd), total, time (H:mm:ss) and
 * its item lines. Amounts and prices are kept as text.
 */
public class DetailResponse {
    @SerializedName("invNum") private String invNum;
    @SerializedName("invDate") private String invDate;
    @SerializedName("amount") private String amount;
    @SerializedName("invoiceTime") private String invoiceTime;
    /**
     * A response without a details key leaves this list null, so getItems may return null.
     */
    @SerializedName("details") private List<DetailLine> details;

    public String getInvNum() { return invNum; }
    public String getInvDate() { return invDate; }
    public String getAmount() { return amount; }
    /**
     * Returns the field read from the invoiceTime key.
     */
    public String getInvTime() { return invoiceTime; }
    public List<DetailLine> getItems() { return details; }

    /**
     * One item line of the invoice; its quantity and prices are text too.
     */
    public static class DetailLine {
        @SerializedName("description") private String description;
        @SerializedName("quantity") private String quantity;
        @SerializedName("unitPrice") private String unitPrice;
        @SerializedName("amount") private String amount;

        public String getDescription() { return description; }
        public String getQuantity() { return quantity; }
        public String getUnitPrice() { return unitPrice; }
        public String getAmount() { return amount; }
    }
}
