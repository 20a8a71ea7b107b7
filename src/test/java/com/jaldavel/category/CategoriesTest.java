/*
 * Runs the category screens against the app database through DatabaseManager. expense saves a
 * record and returns its id, count reads one integer from SQL, and open builds an activity and
 * drains the main looper. openSubcategories taps a grid cell and opens the screen its started
 * intent names. dialog, press and typeName act on the newest AlertDialog. The static request field
 * carries the subcategory screen's request from openSubcategories to deleteCategory, which answers
 * it, so these two must run in that order. AppState.reset after each test isolates the tests from
 * one another.
 */
package com.jaldavel.category;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.jaldavel.android.SortViewActivity;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.android.category.CategorySelectionActivity;
import com.jaldavel.home.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppState;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.Record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expense and income categories and their subcategories. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Runs the tasks queued on the main looper, so posted list refreshes and dialog actions finish
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves one expense in USD paid from "Cash", dated today, with the given amount as both amount
     * and main-currency amount.
     */
    static int expense(String amount, String category, String subcategory) {
        Record r = new Record();
        r.setAmount(amount);
        r.setAmountToMain(amount);
        r.setCurrencyCode("USD");
        r.setCategoryName(category);
        r.setSubcategoryName(subcategory);
        r.setOutPaymentName("Cash");
        r.setDate(MoneyUtils.todayYyyyMmdd());
        r.setType(20);
        DatabaseManager.getInstance().saveRecord(r);
        // The id is taken as the largest _id, which assumes the record just saved is the newest
        // row.
        return count("SELECT max(_id) FROM record_table");
    }

    /**
     * Returns column 0 of the first row as an int. It serves counts, max(_id) and the hidden flag,
     * so the query must yield at least one row.
     */
    static int count(String sql, String... args) {
        android.database.Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // A null intent becomes a plain explicit intent for the screen.
        if (intent == null) intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** On the category screen's expense grid, taps row and returns the subcategory screen it opens. */
    static SubCategoryManagementActivity openSubcategories(CategoryManagementActivity screen, int row) {
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // Clicks the cell at position row with a null view, using row as the item id too.
        grid.performItemClick(null, row, row);
        idle();
        // Stored statically so deleteCategory can send a result back for this exact request.
        request = shadowOf(screen).getNextStartedActivityForResult();
        return open(SubCategoryManagementActivity.class, request.intent);
    }

    static ShadowActivity.IntentForResult request;

    static SubCategoryManagementActivity openSubcategories(int row) {
        return openSubcategories(open(CategoryManagementActivity.class, null), row);
    }

    /** From the subcategory screen's header, deletes its category, answering whether its records go too. */
    static void deleteCategory(CategoryManagementActivity screen, int row, boolean withRecords) {
        SubCategoryManagementActivity sub = openSubcategories(screen, row);
        // The header opens a dialog with a delete button. The first positive press confirms the
        // delete, and the next dialog asks about the records: positive deletes them, negative
        // keeps them.
        sub.findViewById(R.id.head).performClick();
        dialog().findViewById(R.id.button_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(withRecords ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sub.isFinishing());
        // Returns RESULT_CANCELED for the stored request, as if the category screen were resuming
        // from the subcategory screen. The grid assertions that follow depend on what the screen
        // does with it.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    static AlertDialog dialog() {
        // Always the newest dialog shown, so each call acts on whatever the previous step opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void typeName(String name) {
        ((EditText) dialog().findViewById(R.id.category_name)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether a row of the list shows the text. */
    static boolean lists(android.widget.AbsListView list, String text) {
        // getView with a null convertView builds a fresh row for every position, so rows that
        // would be off screen are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) return true;
        }
        return false;
    }

    static boolean shows(View view, String text) {
        // Matches only the whole text, searching the view tree depth first. A row reading "Brunch
        // time" does not match "Brunch".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void newSubcategoryAppearsInTheAddRecordCategoryPicker() {
        SubCategoryManagementActivity food = openSubcategories(0);
        ListView list = (ListView) food.findViewById(R.id.list_view);
        // The last row of the subcategory list is the add entry.
        int add = list.getAdapter().getCount() - 1;
        list.performItemClick(null, add, add);
        typeName("Brunch");
        assertTrue(lists(list, "Brunch"));

        Robolectric.buildActivity(LaunchActivity.class).setup(); // first run: main currency, accounts
        AddNewRecordActivity form = open(AddNewRecordActivity.class, new Intent());
        // The record form's rows live in its current fragment, not in the activity layout.
        ListView rows = (ListView) form.getCurrentFragment().getView().findViewById(R.id.ListView);
        // Row 0 must start the category picker, as the next assertion shows.
        rows.performItemClick(null, 0, 0);
        idle();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CategorySelectionActivity.class.getName(), request.intent.getComponent().getClassName());
        CategorySelectionActivity picker = open(CategorySelectionActivity.class, request.intent);
        ListView subs = (ListView) picker.findViewById(R.id.category_selection_subcategory_lv);
        assertTrue(lists(subs, "Brunch"));
    }

    @Test
    public void renamedCategoryAndSubcategoryShowOnExistingRecords() {
        int id = expense("120", "Food", "Lunch");
        SubCategoryManagementActivity food = openSubcategories(0);
        food.findViewById(R.id.head).performClick();
        typeName("Meals");
        // The renamed category shows at once on the open subcategory screen's header.
        assertEquals("Meals", ((TextView) food.findViewById(R.id.category)).getText().toString());
        ListView list = (ListView) food.findViewById(R.id.list_view);
        list.performItemClick(null, 1, 1); // Lunch
        typeName("Early lunch");
        assertTrue(lists(list, "Early lunch"));

        // Read back by the id expense returned, so the old names must have been rewritten on the
        // stored record.
        Record record = DatabaseManager.getInstance().getRecord(id);
        assertEquals("Meals", record.getCategoryName());
        assertEquals("Early lunch", record.getSubcategoryName());
    }

    @Test
    public void deletedCategoryIsHiddenWhileItsKeptRecordsUseItAndRemovedWithThem() {
        int food = expense("120", "Food", "Lunch");
        int cloth = expense("80", "Clothing", "Shoes");
        CategoryManagementActivity screen = open(CategoryManagementActivity.class, null);
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        int before = grid.getAdapter().getCount();

        deleteCategory(screen, 0, false); // Food, keeping its record
        assertEquals("Food", DatabaseManager.getInstance().getRecord(food).getCategoryName());
        // Here the count helper reads the hidden flag itself: the category row stays, marked
        // hidden, while a record still uses it.
        assertEquals(1, count("SELECT hidden FROM category_table WHERE category='Food'"));
        assertFalse(lists(grid, "Food"));

        deleteCategory(screen, 0, true); // Clothing, now first, with its record
        assertEquals(0, count("SELECT count(*) FROM record_table WHERE _id=?", "" + cloth));
        assertEquals(0, count("SELECT count(*) FROM category_table WHERE category='Clothing'"));
        // Both deletions drop a cell: the hidden one and the removed one.
        assertEquals(before - 2, grid.getAdapter().getCount());
    }

    @Test
    public void reorderedCategoriesShowInTheirNewOrder() {
        CategoryManagementActivity screen = open(CategoryManagementActivity.class, null);
        // Sends the sort item straight to the handler with a fake menu item, with no real menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        idle();
        ShadowActivity.IntentForResult sortRequest = shadowOf(screen).getNextStartedActivityForResult();
        SortViewActivity sort = open(SortViewActivity.class, sortRequest.intent);
        ListView rows = (ListView) sort.findViewById(R.id.sort_list);
        // The row is built fresh by the adapter, so the click only works if getView binds the up
        // button's listener.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.sort_up).performClick(); // Clothing up
        sort.onBackPressed();
        // Passes on the sort screen's result code with no data intent.
        shadowOf(screen).receiveResult(sortRequest.intent, shadowOf(sort).getResultCode(), null);
        idle();

        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        assertTrue(shows(grid.getAdapter().getView(0, null, grid), "Clothing"));
        assertTrue(shows(grid.getAdapter().getView(1, null, grid), "Food"));
    }

    @Test
    public void categoryTabsKeepTheirTypeWhenTheScreenIsRecreated() {
        org.robolectric.android.controller.ActivityController<CategoryManagementActivity> controller =
                Robolectric.buildActivity(CategoryManagementActivity.class).setup();
        // Destroys and rebuilds the activity through saved state. The expense grid must still show
        // Food afterwards.
        controller.recreate();
        idle();
        GridView grid = (GridView) controller.get().findViewById(R.id.gridview);
        assertTrue(lists(grid, "Food"));
    }

    @Test
    public void choosingTheBallIconSetChangesTheDefaultCategoriesIcons() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CategoryIconItemListActivity.class);
        // The value under mIconType is what leads to the ball_ paths asserted below.
        CategoryIconItemListActivity screen = open(CategoryIconItemListActivity.class, intent.putExtra("mIconType", 300));
        assertEquals("category_icon/cat_food.gif", icon("Food"));
        // Called directly with a null view, standing in for the OK button.
        screen.onOK(null);
        assertTrue(screen.isFinishing());
        assertEquals("category_icon/ball_food.png", icon("Food"));
        // Transfer is checked too, so more than the first category must have changed.
        assertEquals("category_icon/ball_transfer.png", icon("Transfer"));
    }

    /**
     * Reads photo_path for one category by name. The category must exist, since the cursor is read
     * without checking for a row.
     */
    static String icon(String category) {
        android.database.Cursor c = DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT photo_path FROM category_table WHERE category=?", new String[]{category});
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }
}
