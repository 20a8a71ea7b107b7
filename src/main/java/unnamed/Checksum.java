/*
 * Adds up four ints, two resource ids and every element of an int array into checksumValue,
 * keeping the inputs as fields.
 */
package unnamed;

class Checksum {
    final int first;
    final int second;
    final int[] values;
    final int third;
    final int fourth;
    int checksumValue;

    public Checksum(int a, int b, int[] vec, int c, int d, int drawableResId, int stringResId) {
        this.first = a;
        this.second = b;
        this.values = vec;
        this.third = c;
        this.fourth = d;
        // Example: a=1, b=2, c=3, d=4, ids 10 and 20, vec {5, 6} → 40 here, then 51 after the
        // loop. Sums wrap on int overflow, and a null vec throws at vec.length.
        this.checksumValue = a + b + c + d + drawableResId + stringResId;
        int vecSize = vec.length;
        for (int index = 0; index < vecSize; index++) {
            int value = vec[index];
            this.checksumValue += value;
        }
    }
}
