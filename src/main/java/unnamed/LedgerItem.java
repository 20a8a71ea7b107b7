/*
 * Group key and main-currency amount read by the summary.
 */
package unnamed;

/**
 * A record as the share-link summary groups and adds it up.
 */
public interface LedgerItem {

    String getGroupKey();

    String getAmountToMain();
}
