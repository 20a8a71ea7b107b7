package unnamed;

/**
 * Period Types Enum
 */
public interface PeriodTypes {
    /**
     * Ordered from longest to shortest, and ordinal() follows this order.
     */
    enum Period {YEAR, MONTH, WEEK, DAY}
}
