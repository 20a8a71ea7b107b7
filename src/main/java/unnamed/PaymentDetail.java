/*
 * Mutable holder for a payment's title, number, issuer, bank code and kind. Only the number and
 * the bank code can be read back.
 */
package unnamed;

public class PaymentDetail {

    private String title;
    private String number;
    private String issuer;
    private String bankCode;
    private int kind;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * The parameter named transit is stored as the bank code.
     */
    public void setBankCode(String transit) {
        this.bankCode = transit;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getNumber() {
        return number;
    }

    public String getBankCode() {
        return bankCode;
    }
}
