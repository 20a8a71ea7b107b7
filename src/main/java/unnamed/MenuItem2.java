/*
 * Immutable row of a menu dialog: title, icon (possibly null) and the id the click handler
 * switches on. All three are set once in the constructor.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One row of a menu dialog (RecordFragment.MenuAdapter): title, optional icon and the id the click
 * handler dispatches on.
 */
public class MenuItem2 {

    private final String title;
    private final Drawable icon;
    private final int id;

    public MenuItem2(String title, Drawable icon, int id) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }
}
