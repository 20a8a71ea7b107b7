/*
 * Gson model of an invoice-query response: a code, a message and a list of invoices. Each invoice
 * holds its number, seller, amount, period and a nested date. All values are kept as strings.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class InvoiceResponse implements Serializable {

    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("details")
    @Expose
    private List<Invoice> details = null;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<Invoice> getDetails() {
        return details;
    }


    /**
     * Year, month and day are kept as separate strings, exactly as they appear in the JSON.
     */
    public static class InvoiceDate implements Serializable {

    @SerializedName("year")
    @Expose
    private String year;
    @SerializedName("month")
    @Expose
    private String month;
    @SerializedName("date")
    @Expose
    private String date;

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDate() {
        return date;
    }

}

    /**
     * Filled by Gson from each element of "details", or built directly with its two-argument
     * constructor.
     */
    public static class Invoice implements Serializable {

        @SerializedName("invNum")
        @Expose
        private String invNum;
        @SerializedName("sellerName")
        @Expose
        private String sellerName;
        @SerializedName("amount")
        @Expose
        private String amount;
        @SerializedName("invPeriod")
        @Expose
        private String invPeriod;
        /**
         * Null for invoices made with the constructor below.
         */
        @SerializedName("invDate")
        @Expose
        private InvoiceDate invDate;

        /**
         * A stored invoice to match against a winning list: number and period only.
         */
        public Invoice(String invNum, String invPeriod) {
            this.invNum = invNum;
            this.invPeriod = invPeriod;
        }

        public String getInvNum() {
            return invNum;
        }

        public String getSellerName() {
            return sellerName;
        }

        public String getAmount() {
            return amount;
        }

        public String getInvPeriod() {
            return invPeriod;
        }

        public InvoiceDate getInvDate() {
            return invDate;
        }

    }
}
