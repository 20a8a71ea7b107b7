/*
 * Checks that the period chooser returns the chosen period, both directly and through the
 * installment editor. open() builds SelectPeriodActivity and lays out its list so rows exist.
 * tap() checks a row's label and then clicks it, so if the list order shifts the test fails on the
 * label instead of returning the wrong period. Without an INSTALLMENT extra the list has 10 rows.
 * With one it has 11, and the installment row starts InstallmentActivity. The test drives that
 * editor and hands its result back by hand.
 */
package com.jaldavel.android.addnewrecord;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import com.jaldavel.installment.InstallmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppState;
import unnamed.PeriodInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The period chooser, started by its intent, hands back the chosen period. */
@RunWith(RobolectricTestRunner.class)
public class SelectPeriodTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Measuring and laying out creates the row view holders that tap() later looks up by position.
     */
    private static SelectPeriodActivity open(Intent intent) {
        SelectPeriodActivity screen = Robolectric.buildActivity(SelectPeriodActivity.class, intent).setup().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.activity_select_period_rv);
        rv.measure(1000, 4000);
        rv.layout(0, 0, 1000, 4000);
        return screen;
    }

    private static void tap(SelectPeriodActivity screen, int position, int label) {
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.activity_select_period_rv);
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(position);
        // Compares the row's tv1 text with the expected string resource before clicking.
        assertEquals(screen.getString(label), ((TextView) row.itemView.findViewById(R.id.tv1)).getText().toString());
        row.itemView.performClick();
    }

    @Test
    public void everyTwoMonthsIsReturnedAsAPeriodOfTwoMonthUnits() {
        SelectPeriodActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), SelectPeriodActivity.class));
        assertEquals(10, ((RecyclerView) screen.findViewById(R.id.activity_select_period_rv)).getAdapter().getItemCount());
        // Position 7 must carry the every_2_months label.
        tap(screen, 7, R.string.every_2_months);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        PeriodInfo period = (PeriodInfo) shadowOf(screen).getResultIntent().getSerializableExtra("PERIOD_RESULT");
        assertEquals(2, period.getPeriodType());
        assertEquals(2, period.getPeriodNum());
    }

    @Test
    public void anInstallmentGoesThroughTheInstallmentEditorAndComesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPeriodActivity.class);
        intent.putExtra("INSTALLMENT", 3);
        SelectPeriodActivity screen = open(intent);
        // The INSTALLMENT extra adds one row, so the count goes from 10 to 11.
        assertEquals(11, ((RecyclerView) screen.findViewById(R.id.activity_select_period_rv)).getAdapter().getItemCount());
        tap(screen, 3, R.string.installment);

        // Robolectric records the started activity but does not launch it, so the editor is built
        // here from the captured intent.
        ShadowActivity.IntentForResult editor = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(InstallmentActivity.class.getName(), editor.intent.getComponent().getClassName());
        InstallmentActivity installment = Robolectric.buildActivity(InstallmentActivity.class, editor.intent).setup().get();
        // The editor's form: the count field, then OK.
        ViewGroup form = (ViewGroup) ((ViewGroup) installment.findViewById(android.R.id.content)).getChildAt(0);
        // Fields are found by child position in the content view: the count field is at 0 and OK
        // at 1. Reordering the layout breaks these lookups.
        EditText count = (EditText) form.getChildAt(0);
        // The editor shows the 3 that was passed in through the INSTALLMENT extra.
        assertEquals("3", count.getText().toString());
        count.setText("12");
        form.getChildAt(1).performClick();
        // Delivers the editor's result code and intent to the period screen against the same
        // request intent, as onActivityResult would receive them.
        shadowOf(screen).receiveResult(editor.intent, shadowOf(installment).getResultCode(), shadowOf(installment).getResultIntent());

        assertTrue(screen.isFinishing());
        // The literal 12 is boxed to an Integer for the comparison, so the extra must be stored as
        // an Integer, not a Long or a String.
        assertEquals(12, shadowOf(screen).getResultIntent().getSerializableExtra("INSTALLMENT"));
    }
}
