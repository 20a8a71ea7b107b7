/*
 * Serializable record for one card: its number, encrypted form, name, type, status code, sync
 * settings, two InvoiceRecord categories and an optional InvoiceDetail account. When no account is
 * set, the account getters return defaults: a fixed label, -1 or null. getDisplayCategory and
 * toString read category and subcategory directly, so both are expected to be set.
 */
package unnamed;

import java.io.Serializable;

public class Card implements Serializable{
    public String cardNo;
    public String cardEncrypt;
    public String cardName;
    public PaymentSubcategory cardType;

    public int status;
    public boolean autoSync;
    public int syncDay;
    public InvoiceRecord category;
    public InvoiceRecord subcategory;
    private InvoiceDetail account;

    public Card(String cardNo, String cardEncrypt, String cardName, PaymentSubcategory cardType,
                int status, boolean autoSync, int syncDay,
                InvoiceRecord category, InvoiceRecord subcategory, InvoiceDetail account) {
        this.cardNo = cardNo;
        this.cardEncrypt = cardEncrypt;
        this.cardName = cardName;
        this.cardType = cardType;
        this.status = status;
        this.autoSync = autoSync;
        this.syncDay = syncDay;
        this.category = category;
        this.subcategory = subcategory;
        this.account = account;
    }

    /**
     * Status values below 100 count as active; for example 99 is active and 100 is not.
     */
    public boolean isActive() {
        return status < 100;
    }
    /**
     * True for even status values, including 0 and negative even numbers.
     */
    public boolean hasEvenStatus() {
        return status % 2 == 0;
    }

    /**
     * Prefers the subcategory description and falls back to the category's when the subcategory's
     * is null or empty.
     */
    public String getDisplayCategory() {
        String subcategoryDesc = subcategory.getDescription();
        return subcategoryDesc == null || subcategoryDesc.isEmpty() ?
                category.getDescription() : subcategoryDesc;
    }

    public void setAccount(InvoiceDetail account) {
        this.account = account;
    }

    public boolean hasAccount() {
        return this.account != null;
    }

    public String getAccountName() {
        return this.account == null ? "未設定" : this.account.itemName;
    }

    /**
     * The id comes from the account's quantity field; -1 means no account is set.
     */
    public int getAccountId() {
        return this.account == null ? -1 : this.account.quantity;
    }

    public String getAccountMemo() {
        return this.account == null ? null : this.account.remark;
    }

    /**
     * Builds one "name: value" line per field; the account appears by name through getAccountName.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("cardNo: ").append(cardNo).append("\n");
        builder.append("cardEncrypt: ").append(cardEncrypt).append("\n");
        builder.append("cardName: ").append(cardName).append("\n");
        builder.append("cardType: ").append(cardType.getCode()).append("\n");
        builder.append("autoSync: ").append(autoSync).append("\n");
        builder.append("syncDay: ").append(syncDay).append("\n");
        builder.append("category: ").append(category.getTitle()).append("\n");
        builder.append("subcategory: ").append(subcategory.getTitle()).append("\n");
        builder.append("payment: ").append(getAccountName()).append("\n");
        builder.append("status: ").append(status).append("\n");
        return builder.toString();
    }
}
