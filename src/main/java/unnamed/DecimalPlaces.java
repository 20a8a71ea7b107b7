/*
 * Maps between the stored setting, its position in a list and a number pattern.
 */
package unnamed;

/**
 * Decimal-places setting (pref DECIMAL_PLACES holds value()): DEFAULT shows the decimals an amount
 * has (up to five), the others a fixed number.
 */
public enum DecimalPlaces {
    DEFAULT(0), TWO(2), THREE(3), FOUR(4);

    private final int places;

    DecimalPlaces(int places) {
        this.places = places;
    }

    public int value() {
        return places;
    }

    /** Position in values() of the setting with this value; DEFAULT for an unknown value. */
    public static int indexOfValue(int value) {
        // Matches on places: a stored 3 gives index 2 (THREE), a stored 0 gives 0, and an unknown
        // 7 falls through to 0.
        for (DecimalPlaces d : values()) {
            if (d.places == value) return d.ordinal();
        }
        return 0;
    }

    /** DecimalFormat pattern for a value(): "#,##0.#####" for DEFAULT, "#,##0.00" for TWO, ... */
    public static String pattern(int value) {
        // Takes the value, not the index. pattern(3) gives "#,##0.000", and 0 or a negative value
        // gives the DEFAULT pattern with up to five optional decimals.
        if (value <= 0) return "#,##0.#####";
        StringBuilder p = new StringBuilder("#,##0.");
        for (int i = 0; i < value; i++) p.append('0');
        return p.toString();
    }
}
