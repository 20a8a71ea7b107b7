/*
 * Builds four summary pages once from a single layout and serves them as a fixed-size list
 * adapter. The constructor inflates each page and calls bindPage with a 1-based index, which sets
 * that page's title, row labels, value text styles and arrow visibility. getCount, getItem and
 * getView read only the stored array, so the adapter never inflates views after construction and
 * ignores the views offered to it for reuse.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavel.android.R;

public class SummaryPagerAdapter extends BaseAdapter {
    /**
     * Fixed number of pages; it sizes the pages array and is what getCount reports.
     */
    private final int pageCount = 4;

    private Context context;
    /**
     * Pre-inflated pages indexed by adapter position 0..pageCount-1; getItem and getView index it
     * directly, so any other position throws ArrayIndexOutOfBoundsException.
     */
    RelativeLayout[] pages;

    public SummaryPagerAdapter(Context context) {
        this.context = context;

        pages = new RelativeLayout[pageCount];
        for (int i = 0; i < pageCount; i ++) {
            // Each page gets its own inflated instance, so the text and styles bindPage sets on
            // one page do not show up on the others.
            pages[i] = (RelativeLayout) View.inflate(this.context,
                R.layout.summary_page, null);
            // The page index is passed 1-based: i = 0 is bound as page 1 (expense overview) and i
            // = 3 as page 4 (account).
            bindPage(pages[i], i + 1);
        }
    }

    /**
     * Finds the title, three label/content rows and both arrows, then fills them by index; an
     * index outside 1..4 matches no case and leaves the inflated defaults.
     */
    private void bindPage(RelativeLayout view, int index) {
        TextView title = (TextView) view.findViewById(R.id.summary_page_title);

        TextView item1Label = (TextView) view.findViewById(R.id.summary_page_item1_label);
        TextView item2Label = (TextView) view.findViewById(R.id.summary_page_item2_label);
        TextView item3Label = (TextView) view.findViewById(R.id.summary_page_item3_label);

        TextView item1Content = (TextView) view.findViewById(R.id.summary_page_item1_content);
        TextView item2Content = (TextView) view.findViewById(R.id.summary_page_item2_content);
        TextView item3Content = (TextView) view.findViewById(R.id.summary_page_item3_content);

        ImageView rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
        ImageView leftArrow = (ImageView) view.findViewById(R.id.left_arrow);

        switch (index) {
            case 1:
                title.setText(R.string.expense_overview);

                item1Label.setText(R.string.expense);
                item2Label.setText(R.string.average_expense);
                item3Label.setText(R.string.max_expense);

                item1Content.setTextAppearance(context, R.style.SummaryPageItemExpenseStyle);
                item2Content.setTextAppearance(context, R.style.SummaryPageItemCostStyle);
                item3Content.setTextAppearance(context, R.style.SummaryPageItemIncomeStyle);

                // Arrows follow neighbours: page 1 shows only the right arrow, pages 2 and 3 show
                // both, and page 4 shows only the left one.
                rightArrow.setVisibility(View.VISIBLE);

                break;
            case 2:

                title.setText(R.string.cash_flow);

                item1Label.setText(R.string.income);
                item2Label.setText(R.string.expense);
                item3Label.setText(R.string.balance);

                item1Content.setTextAppearance(context, R.style.SummaryPageItemIncomeStyle);
                item2Content.setTextAppearance(context, R.style.SummaryPageItemExpenseStyle);
                item3Content.setTextAppearance(context, R.style.SummaryPageItemNormalStyle);

                rightArrow.setVisibility(View.VISIBLE);
                leftArrow.setVisibility(View.VISIBLE);
                break;
            case 3:
                title.setText(R.string.budget);

                item1Label.setText(R.string.budget);
                item2Label.setText(R.string.expense);
                item3Label.setText(R.string.balance);

                item1Content.setTextAppearance(context, R.style.SummaryPageItemIncomeStyle);
                item2Content.setTextAppearance(context, R.style.SummaryPageItemExpenseStyle);
                item3Content.setTextAppearance(context, R.style.SummaryPageItemNormalStyle);

                rightArrow.setVisibility(View.VISIBLE);
                leftArrow.setVisibility(View.VISIBLE);
                break;
            case 4:
                // Page 4 sets only the title and styles, so its three labels keep whatever text
                // the layout gives them.
                title.setText(R.string.account);


                item1Content.setTextAppearance(context, R.style.SummaryPageItemIncomeStyle);
                item2Content.setTextAppearance(context, R.style.SummaryPageItemExpenseStyle);
                item3Content.setTextAppearance(context, R.style.SummaryPageItemNormalStyle);


                leftArrow.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object getItem(int i) {
        return pages[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Because every position has exactly one stored view, a recycled convertView that belongs to
     * another page is replaced rather than rebound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        // The pre-built page for the position is always returned, in place of any passed-in
        // view.
        if (convertView != pages[position]) {
            convertView = pages[position];
        }

        return convertView;
    }
}
