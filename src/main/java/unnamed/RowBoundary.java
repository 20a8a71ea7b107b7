/*
 * Flags rows that end a group of five, or the final row.
 */
package unnamed;

public class RowBoundary {

    public static boolean isGroupBoundary(int position, int size) {
        final int GROUP_ROWS = 5;
        return (((position + 1) % GROUP_ROWS == 0 && position > 0) || position == size-1);
    }
}
