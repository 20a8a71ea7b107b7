/*
 * Builds the rows for a category picker from three arrays. allItems gets an optional header row
 * and a trailing add row. items gets the add row unless the header is shown and the default is at
 * index 0. filteredItems keeps up to 30 source records whose getQuantity equals a serial in
 * allItems. The constructor order matters: filtering runs on the raw allItems before the extra
 * rows are added, and defaultIndex is found on the built allItems before buildItems reads it.
 * getVisibleItems returns filteredItems when the header is shown and defaultIndex is 0, otherwise
 * items.
 */
package unnamed;

import android.content.Context;

import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryListModel {
	
    /**
     * Both labels are read from resources once, in the constructor.
     */
    private final String usualLabel;
    private final String addLabel;
    
    public int selectedIndex;
    public boolean showHeader;
    public int defaultId;
    public int selectedId;
    
    public InvoiceRecord[] sourceItems;
    public InvoiceRecord[] filteredItems;
    public int defaultIndex;
    
    private InvoiceRecord[] allItems;
    private InvoiceRecord[] items;
 
    public CategoryListModel(Context context,
            int selectedIndex, boolean showHeader, int defaultId, int selectedId,
            InvoiceRecord[] allItems, InvoiceRecord[] items, InvoiceRecord[] sourceItems) {
     
        this.usualLabel = context.getResources().getText(R.string.usual_opstions).toString();
        this.addLabel = context.getResources().getText(R.string.cateManag_add_msg).toString();
         
        this.selectedIndex = selectedIndex;
        this.showHeader = showHeader;
        this.defaultId = defaultId;
        this.selectedId = selectedId;
         
        this.allItems = allItems;
        this.items = items;
        this.sourceItems = sourceItems;

        this.filteredItems = filterSourceItems();

        buildAllItems(allItems);
         
        this.defaultIndex = findDefaultIndex();
        buildItems(items);
    }
    
    /**
     * Searches items, add row included, for selectedId; returns -1 when none matches.
     */
    public int findSelectedIndex() {
        for (int i = 0; i < items.length; ++i) {
            if (items[i].getSerial() == selectedId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the header row (only when showHeader is set), then the given items, then the add row;
     * e.g. three categories with the header give five rows.
     */
    public void buildAllItems(InvoiceRecord[] items) {
        List<InvoiceRecord> tmpItems = new ArrayList<InvoiceRecord>();
 
        if (this.showHeader) {
            tmpItems.add(new InvoiceRecord(0, usualLabel, "", null));
        }
         
        Collections.addAll(tmpItems, items);
        tmpItems.add(new InvoiceRecord(0, addLabel, "", null));
         
        this.allItems = tmpItems.toArray(new InvoiceRecord[tmpItems.size()]);
    }
     
    public void buildItems(InvoiceRecord[] items) {
        List<InvoiceRecord> tmpItems = new ArrayList<InvoiceRecord>();
         
        Collections.addAll(tmpItems, items);
        // The add row is left out only in the case where getVisibleItems shows filteredItems
        // instead of items.
        if (this.defaultIndex != 0 || !showHeader) {
            tmpItems.add(new InvoiceRecord(0, addLabel, "", null));
        }
         
        this.items = tmpItems.toArray(new InvoiceRecord[tmpItems.size()]);
    }
 
    /**
     * defaultIndex is not recomputed here.
     */
    public void updateSources(InvoiceRecord[] items, InvoiceRecord[] sourceItems) {
        buildItems(items);
        this.sourceItems = sourceItems;
        this.filteredItems = filterSourceItems();
    }
 
    public InvoiceRecord[] getAllItems() {
        return this.allItems;
    }
     
    public InvoiceRecord[] getVisibleItems() {
        return (showHeader && this.defaultIndex == 0 ? this.filteredItems : this.items);
    }
     
    private InvoiceRecord[] filterSourceItems() {
        List<InvoiceRecord> tmpItems = new ArrayList<InvoiceRecord>();
         
        int count = 0;
        // Keeps sources whose parent id (quantity) equals some serial in allItems, in source order,
        // up to 30.
        for (InvoiceRecord item : this.sourceItems) {
            for (InvoiceRecord allItem : this.allItems) {
                if (item.getQuantity() == allItem.getSerial()) {
                    count += 1;
                    tmpItems.add(item);
                    // Stopping at the first match adds each source at most once.
                    break;
                }
            }
             
            // The cap is checked after each source, so the list never exceeds 30 entries.
            if (count >= 30) {
                break;
            }
        }
         
        return tmpItems.toArray(new InvoiceRecord[tmpItems.size()]);
    }
     
    private int findDefaultIndex() {
        for (int i = 0; i < this.allItems.length; ++i) {
            // With the header shown and a filtered source matching selectedId, index 0 (the
            // header) is returned at once. Otherwise the first row whose serial equals defaultId
            // wins, null rows are skipped, and 0 is the fallback.
            if (this.showHeader && i == 0 && containsSelected()) {
                return i;
            }
 
            InvoiceRecord item = this.allItems[i];
            if (item != null && item.getSerial() == this.defaultId) {
                return i;
            }
        }
         
        return 0;
    }
 
    private boolean containsSelected() {
        for (InvoiceRecord item : this.filteredItems) {
            if (item.getSerial() == this.selectedId) {
                return true;
            }
        }
         
        return false;
    }
}
