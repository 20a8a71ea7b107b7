/*
 * Robolectric tests that create each home-screen widget through the shadow AppWidgetManager and
 * check what its RemoteViews render. setUp seeds one expense of 120 and one income of 3000 in the
 * first account, sets a main currency and a budget preference, and clears the 3-tab provider's
 * static views so every test starts from an undrawn widget. Helpers read text by view id, and
 * click a view and then drain the main looper so the provider's broadcast handling runs before the
 * next assertion. tearDown drops the database singleton so the next test gets a fresh install.
 */
package com.jaldavel.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jaldavel.android.R;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.einvoice.CarrierDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;

import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.Card;
import unnamed.DatabaseManager;
import unnamed.MoneyUtils;
import unnamed.PaymentSubcategory;
import unnamed.Record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each widget's update shows what the database holds; its buttons open their screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Application built by the Robolectric runner; its default shared preferences and its
     * started-activity queue are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager: createWidget runs the provider's update for a new id, and
     * getViewFor inflates the views currently set for that id.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Name of the first payment account, read in setUp. record() books both records against it,
     * and the small widget's first page shows it as its label.
     */
    private String cash;

    @Before
    public void setUp() throws Exception {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Main currency USD; today 120 spent and 3000 earned in the first account; a budget of 500.
        String today = MoneyUtils.todayYyyyMmdd();
        DatabaseManager manager = DatabaseManager.getInstance();
        // Read before the saves so both records can be booked to this same account.
        cash = manager.getAllPayments().getName(0);
        manager.saveRecord(record(20, "120", "Food", "Lunch", today));
        manager.saveRecord(record(10, "3000", "General income", "Salary", today));
        manager.markMainCurrency("USD");
        // Called after both saves and after the main-currency choice, so the recalculation covers
        // both records.
        manager.recalculateTotals(true);
        // commit writes synchronously, unlike apply, so the budget is stored before any widget
        // update reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("totalExpenseBudget", "500").commit();
        // The 3-tab widget keeps its drawing state in statics; a new process starts without it.
        Field views = IsAiZanWidgetProvider.class.getDeclaredField("remoteViews");
        views.setAccessible(true);
        // A static field is set with a null receiver.
        views.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Builds an unsaved USD record whose main-currency amount equals its amount, so no conversion
     * is involved. Type 20 makes cash the outgoing account, and any other type makes it the
     * incoming one.
     */
    private Record record(int type, String amount, String category, String subcategory, String date) {
        Record record = new Record();
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setCurrencyCode("USD");
        record.setCategoryName(category);
        record.setSubcategoryName(subcategory);
        if (type == 20) record.setOutPaymentName(cash); else record.setInPaymentName(cash);
        record.setDate(date);
        record.setType(type);
        return record;
    }

    private static String text(View root, int id) {
        // Assumes the id names a TextView in the inflated tree. A missing id throws
        // NullPointerException, and any other view type throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // The click fires the widget's pending intent. Idling the main looper delivers it, so the
        // provider has redrawn before the caller reads the views again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(View root) {
        // Joins the three label and value rows as label=value, separated by commas, so one
        // assertion checks a whole page.
        return text(root, R.id.expense_this) + "=" + text(root, R.id.expense_this_value) + ", "
                + text(root, R.id.expense_prev) + "=" + text(root, R.id.expense_prev_value) + ", "
                + text(root, R.id.compare_prev) + "=" + text(root, R.id.compare_prev_value);
    }

    @Test
    public void smallWidgetPagesShowAccountsTheMonthAndTheBudget() {
        // createWidget runs the provider's update for the new id, so the first page is drawn at
        // once.
        int id = widgets.createWidget(WidgetProviderSmall.class, R.layout.layout_widget_small);
        View widget = widgets.getViewFor(id);
        // First page: the first account's name and its balance, 3000 income minus 120 expense =
        // 2,880, shown with a grouping comma.
        assertEquals(cash, text(widget, R.id.expense_this));
        assertEquals("2,880", text(widget, R.id.expense_this_value));

        // Each tap on the click area moves to the next page. The views are fetched again after
        // every tap because the provider replaces them.
        tap(widget, R.id.layout_click);
        assertEquals("Income=3,000, Expense=120, Balance=2,880", rows(widgets.getViewFor(id)));
        tap(widgets.getViewFor(id), R.id.layout_click);
        // Budget page: a budget of 500 minus 120 spent leaves 380.
        assertEquals("Budget=500, Expense=120, Balance=380", rows(widgets.getViewFor(id)));
    }

    /** The 3-tab widget draws through its provider's component; this applies what it drew. */
    private View isAiZanShown() throws Exception {
        // Reads the same static that setUp clears, holding the RemoteViews the provider last
        // built, and inflates them into a throwaway FrameLayout. It throws NullPointerException if
        // nothing has been drawn yet.
        Field views = IsAiZanWidgetProvider.class.getDeclaredField("remoteViews");
        views.setAccessible(true);
        return ((RemoteViews) views.get(null)).apply(app, new FrameLayout(app));
    }

    @Test
    public void threeTabWidgetShowsExpensesIncomeAndTheBudgetLeft() throws Exception {
        widgets.createWidget(IsAiZanWidgetProvider.class, R.layout.widget_page);
        View shown = isAiZanShown();
        // The first tab shows expenses. Today's 120 appears as the total and as item 1 with one
        // decimal, while the latest-record line joins category and subcategory and uses two
        // decimals.
        assertEquals("US$ 120.0", text(shown, R.id.widget_today_expense_content));
        assertEquals("US$ 120.0", text(shown, R.id.widget_item1_content));
        assertEquals("Food - Lunch US$ 120.00", text(shown, R.id.widget_item3_content));

        // The tab is clicked on the inflated copy. The redraw replaces the static views, so they
        // are read again afterwards.
        tap(shown, R.id.widget_tab_two);
        shown = isAiZanShown();
        assertEquals("US$ 3000.0", text(shown, R.id.widget_item1_content));
        // Income tab: 3000 earned, and 3000 - 120 = 2880 left.
        assertEquals("US$ 2880.0", text(shown, R.id.widget_item3_content));

        tap(shown, R.id.widget_tab_three);
        shown = isAiZanShown();
        // Budget tab: the stored budget string without decimals, 120 spent, and 500 - 120 = 380
        // left.
        assertEquals("US$ 500", text(shown, R.id.widget_item1_content));
        assertEquals("US$ 120.0", text(shown, R.id.widget_item2_content));
        assertEquals("US$ 380.0", text(shown, R.id.widget_item3_content));
        // The chosen tab is stored under focusInTab. The default of 1 would come back if the
        // provider had never written it.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("focusInTab", 1));
    }

    @Test
    public void addButtonsOpenTheNewExpenseScreen() {
        // Both simple providers use one layout and are checked the same way: the add button must
        // start the new-record activity.
        for (Class<? extends android.appwidget.AppWidgetProvider> provider : new Class[]{WidgetProviderSimple.class, WidgetProviderSimple2.class}) {
            int id = widgets.createWidget(provider, R.layout.widget_simple_page);
            tap(widgets.getViewFor(id), R.id.addNew);
            // getNextStartedActivity removes the intent it returns, so the second provider's check
            // cannot see the first one's start.
            assertEquals(AddNewRecordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static Card card(String number, PaymentSubcategory type) {
        DatabaseManager manager = DatabaseManager.getInstance();
        // Builds a carrier card of the given type, filed under the e-invoice category, that type's
        // subcategory and the first payment account. type.name() is passed as the card's name,
        // which is why the row shows PHONE_BAR_CODE.
        return new Card(number, "", type.name(), type, 0, true, 7, manager.getCategoryByHashKey("CATEGORY_EINVOICE"),
                manager.getSubcategoryByHashKey(type.getKey()), manager.getAllPayments().getItem(0));
    }

    @Test
    public void phoneBarcodeWidgetListsPhoneBarcodesAndOpensTheTappedOne() {
        DatabaseManager manager = DatabaseManager.getInstance();
        // The e-invoice category must exist before card() looks it up by hash key.
        manager.ensureEinvoiceCategory();
        Card phone = card("/ABC1234", PaymentSubcategory.PHONE_BAR_CODE);
        manager.insertCard(phone);
        // A card of another type is inserted too, so a count of 1 shows that the list keeps only
        // phone barcodes.
        manager.insertCard(card("1234567890", PaymentSubcategory.EASY_CARD));
        int id = widgets.createWidget(PhoneBarcodeWidgetProvider.class, R.layout.widget_phone_barcode);
        Intent listIntent = new Intent(app, PhoneBarcodeWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The service is created without binding, and its factory is driven by hand the way a
        // widget host would drive it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(PhoneBarcodeWidgetService.class).onGetViewFactory(listIntent);
        // onDataSetChanged loads the rows, and getCount and getViewAt read what it loaded.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("PHONE_BAR_CODE", text(row, R.id.widget_phone_barcode_item_name_tv));
        assertEquals("/ABC1234", text(row, R.id.widget_phone_barcode_item_no_tv));

        // A tapped row sends the template broadcast filled in with the row's carrier.
        Intent tapped = new Intent(app, PhoneBarcodeWidgetProvider.class).setAction("com.jaldavel.widget.VIEW_CARRIER_ACTION")
                .putExtra("com.jaldavel.widget.EXTRA_BYTE_ARRAY_CARRIER", AppUtils.serialize(phone));
        // The broadcast carries the serialized card as a byte array. Idling delivers it to the
        // provider, which starts the detail screen.
        app.sendBroadcast(tapped);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CarrierDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The started screen receives the card as a serializable extra under a different key, and
        // the card is matched by its number.
        assertEquals("/ABC1234", ((Card) opened.getSerializableExtra("EXTRA_SERIALIZABLE_CARRIER")).cardNo);
    }
}
