/*
 * Holds the sum of two counts and a weighted total of them.
 */
package unnamed;

class Totals {
    final int sum;
    int weight;

    Totals(int sum1, int sum2) {
        this.sum = (sum1 + sum2);
        // Example: 1 and 2 → sum 3, weight 85000 + 255000 = 340000; large inputs wrap.
        this.weight = (85000 * sum1 + 127500 * sum2);
    }
}
