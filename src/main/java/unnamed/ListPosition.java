/*
 * Section and index within it; both are public, mutable and default to 0.
 */
package unnamed;

/**
 * A row of the account list split by AccountManagement.resolvePosition into its section and the
 * index within that section.
 */
public class ListPosition {

	public int section;
	public int index;
}
