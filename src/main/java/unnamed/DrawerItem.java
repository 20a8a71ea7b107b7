/*
 * Holds the title, icon resource, id and counter settings of one drawer entry for DrawerAdapter,
 * which draws an entry with icon 0 as a divider.
 */
package unnamed;

public class DrawerItem {
    private String title, counterText = "0";
    private int iconRes,id=0;
    /**
     * Nothing in this class changes counterVisible or counterText after construction, so
     * hasCounter returns false and getCounterText returns "0".
     */
    private boolean counterVisible = false;

    public DrawerItem(){}

    public DrawerItem(String title, int iconRes,int id){
        super();
        this.title = title;
        this.iconRes = iconRes;
        this.id=id;
    }

    public String getTitle() {
        return title;
    }

    public int getId(){
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getCounterText() {
        return counterText;
    }

    public boolean hasCounter() {
        return counterVisible;
    }
}
