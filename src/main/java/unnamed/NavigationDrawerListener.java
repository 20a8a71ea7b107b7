/*
 * Routes taps on navigation drawer entries to screens. onItemClick reads the tapped entry's id
 * from the list's adapter and starts the matching activity from the hosting Activity. For most
 * entries it also records a press event through AppUtils.trackEvent, and it then closes the
 * drawer. Routing depends on the adapter's item ids, not on the tapped row position, so the
 * entries can be reordered in the adapter without touching this class as long as their ids stay
 * the same.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.jaldavel.android.AboutUsActivity;
import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.BudgetManagementActivity;
import com.jaldavel.android.GoodActivity;
import com.jaldavel.android.HelpActivity;
import com.jaldavel.android.ImportExportActivity;
import com.jaldavel.android.LoanQuestionActivity;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.android.SettingsActivity;
import com.jaldavel.android.Statistic;
import com.jaldavel.category.CategoryManagementActivity;
import com.jaldavel.einvoice.EInvoiceActivity;
import com.jaldavel.incometax.IncomeTaxActivity;
import com.jaldavel.search.SearchViewActivity;

public class NavigationDrawerListener implements OnItemClickListener {
    /** The drawer layout. */
    private final DrawerLayout drawerLayout;

    /** The drawer view. */
    private final View drawerView;

    /**
     * Serves both as the Context for every Intent and as the caller of startActivity.
     */
    private Activity activity;

    /**
     * Instantiates a new navigation drawer listener.
     * 
     * @param activity
     *            the activity
     * @param drawerLayout
     *            the drawer layout
     * @param drawerView
     *            the drawer view
     */
    public NavigationDrawerListener(Activity activity,
            DrawerLayout drawerLayout, View drawerView) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerView = drawerView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // Item ids are longs, and the cast keeps only their low 32 bits, which is enough to hold
        // every case value below.
        final int actionId = (int) adapter.getAdapter().getItemId(pos);
        // Ids 1500, 1400 and 1300 start their screens without a tracking event; every other
        // handled id pairs its start with an event label. For ids 500, 450 and 460 the event is
        // recorded before the activity starts, and for the rest it is recorded after.
        switch (actionId) {
        case 1500:
        	activity.startActivity(new Intent(activity, EInvoiceActivity.class));
        	break;
        case 1400:
        	activity.startActivity(new Intent(activity, IncomeTaxActivity.class));
        	break;
        case 1300:
            activity.startActivity(new Intent(activity, RecordActivity.class));
            break;
        case 1200:
            activity.startActivity(new Intent(activity, SearchViewActivity.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"search_drawer");
            break;
        case 800:
            activity.startActivity(new Intent(activity, HelpActivity.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"help_drawer");
            break;
        case 700:
            activity.startActivity(new Intent(activity, AboutUsActivity.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"about_drawer");
            break;
        case 600:
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"settings_drawer");
            break;
        case 500:
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"data_drawer");
            activity.startActivity(new Intent(activity, ImportExportActivity.class));
            break;
        case 300:
            activity.startActivity(new Intent(activity, Statistic.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"report_drawer");
            break;
        case 400:
            activity.startActivity(new Intent(activity, CategoryManagementActivity.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"category_drawer");
            break;
        case 200:
            activity.startActivity(new Intent(activity, BudgetManagementActivity.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"budget_drawer");
            break;
        case 100:
            activity.startActivity(new Intent(activity, AccountManagement.class));
            AppUtils.trackEvent(activity, MoneyUtils.pressAction,"account_drawer");
            break;
        case 450:
        	AppUtils.trackEvent(activity, MoneyUtils.pressAction,"loan_drawer");
        	activity.startActivity(new Intent(activity, LoanQuestionActivity.class));
        	break;
        case 460:
        	AppUtils.trackEvent(activity, MoneyUtils.pressAction,"good");
        	activity.startActivity(new Intent(activity, GoodActivity.class));
        	break;
        // An id with no case starts nothing but still reaches the drawer-closing call below.
        default:
            break;
        }
        // Runs after every branch, so the drawer closes whether or not a screen was opened.
        drawerLayout.closeDrawer(drawerView);
    }

}
