/*
 * Lists two payment subcategories, each with a code, a label and a key. They can be looked up by
 * code or by label.
 */
package unnamed;

public enum PaymentSubcategory {
    PHONE_BAR_CODE("3J0002", "手機條碼", "SUBCATEGORY_MOBILE_PHONE"),
    EASY_CARD("1K0001", "悠遊卡", "SUBCATEGORY_EASY_CARD");

    private final String code;
    private final String label;
    private final String displayName;
    private final String key;

    /**
     * displayName is always the same text as label.
     */
    private PaymentSubcategory(String code, String label, String key) {
        this.code = code;
        this.label = label;
        this.displayName = label;
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matching ignores case, so "3j0002" returns PHONE_BAR_CODE. A null or unknown code matches
     * nothing and throws IllegalArgumentException.
     */
    public static PaymentSubcategory fromCode(String code) {
        for (PaymentSubcategory value : PaymentSubcategory.values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No constant with text " + code + " found");
    }

    /**
     * Needs an exact, case-sensitive label; null or unknown text throws IllegalArgumentException.
     */
    public static PaymentSubcategory fromString(String label) {
        for (PaymentSubcategory value : PaymentSubcategory.values()) {
            if (value.label.equals(label)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No constant with text " + label + " found");
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

}
