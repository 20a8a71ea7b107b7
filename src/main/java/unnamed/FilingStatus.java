/*
 * The constants are lower case, so name() returns "single" or "married".
 */
package unnamed;

/**
 * Filing status of an income-tax return: one taxpayer alone, or a married couple filing jointly.
 */
public enum FilingStatus {
    single,
    married
}
