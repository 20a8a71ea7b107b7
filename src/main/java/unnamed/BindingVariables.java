/*
 * Fixed ids, one per variable a hand-written binding takes; each value must stay distinct.
 */
package unnamed;

/**
 * Ids of the variables the hand-written bindings take (what data binding's generated BR holds).
 */
public class BindingVariables {
    public static final int clickListener = 1;
    public static final int record = 2;
    public static final int position = 3;
}
