/*
 * Holds a Context and two parallel string arrays, names and values, each sized by capacity
 * (three).
 */
package unnamed;

import android.content.Context;

public class SlotBuffer {
    final int capacity = 3;
    public String[] names = new String[capacity];
    public String[] values = new String[capacity];
    Context context;

    public SlotBuffer(Context context) {
        this.context = context;
    }

    public void reset() {
    }
}
