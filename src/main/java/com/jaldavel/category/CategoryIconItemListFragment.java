/*
 * Shows a grid of category icons under sticky section headers. onViewCreated loads the expense,
 * income and transfer categories from DatabaseManager and builds one HeaderItem per type holding
 * its category count, plus one IconItem per category, then hands both lists to a
 * CategoryIconAdapter. Each category's icon path comes from matching its memo against the default
 * category ids and taking the same index from the icon set chosen by the host's iconType. The host
 * must implement OnIconTypeSelectedListener, which onAttach checks. The options menu swaps between
 * a plain adapter and a sticky-header adapter, and the scroll position and checked item are kept
 * in the saved state bundle.
 */
package com.jaldavel.category;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavel.android.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import unnamed.CategoryIconAdapter;
import unnamed.InvoiceRecord;
import unnamed.DatabaseManager;
import unnamed.CategoryIconAdapter.HeaderItem;
import unnamed.CategoryIconAdapter.IconItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView.OnHeaderClickListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView.OnHeaderLongClickListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

public class CategoryIconItemListFragment extends Fragment implements AdapterView.OnItemClickListener, OnHeaderClickListener,
        OnHeaderLongClickListener {
    /** What the hosting activity implements. */
    public interface OnIconTypeSelectedListener {
        void onIconTypeSelected(int iconType);
    }

    /**
     * A no-op listener used while detached, so callbacks is never null between onDetach and the
     * next onAttach.
     */
    private static OnIconTypeSelectedListener defaultCallbacks = new OnIconTypeSelectedListener() {
        public void onIconTypeSelected(int iconType) {
        }
    };

    private GridView gridView;
    private Toast toast;
    /**
     * Stays INVALID_POSITION until a saved value is restored, and only a valid value is written
     * back out in onSaveInstanceState.
     */
    private int activatedPosition = GridView.INVALID_POSITION;
    private OnIconTypeSelectedListener callbacks = defaultCallbacks;
    /**
     * The first visible position to scroll to once the adapter is set; it is zero on a fresh
     * fragment unless the saved state holds a value.
     */
    private int listPosition;
    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can show and hide entries; it is null
     * until the menu has been created.
     */
    private Menu menu;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final Activity container = activity;

        // Fails at attach time when the host lacks the listener, rather than later at the first
        // callback.
        if (!(container instanceof OnIconTypeSelectedListener))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        this.callbacks = (OnIconTypeSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle bundle) {
        return inflater.inflate(R.layout.category_icon_fragment_item_grid, parentContainer, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Switching back to the no-op listener means the detached activity is no longer referenced
        // or called.
        this.callbacks = defaultCallbacks;
    }

    @Override
    public final void onHeaderClick(AdapterView<?> parent, View headerView, long id) {
        // The header view must contain a TextView with the id android.R.id.text1 for its name to
        // be read.
        final String headerName = ((TextView) headerView.findViewById(android.R.id.text1)).getText().toString();
        final String toastText = "Header " + headerName + " was tapped.";

        // A single Toast is reused, so rapid taps replace the shown text instead of queuing
        // several toasts.
        if (this.toast == null) {
            this.toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(toastText);
        }

        this.toast.show();
    }

    @Override
    public final boolean onHeaderLongClick(AdapterView<?> parent, View headerView, long id) {
        final String headerName = ((TextView) headerView.findViewById(android.R.id.text1)).getText().toString();
        final String toastText = "Header " + headerName + " was long pressed.";

        if (this.toast == null) {
            this.toast = Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(toastText);
        }

        this.toast.show();
        // Returning true reports the long press as handled.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final OnIconTypeSelectedListener activity = this.callbacks;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each adapter swap also flips which menu entries are visible, so the menu offers only the
        // other adapter, plus the sticky toggle while the sticky adapter is active.
        switch (item.getItemId()) {
            case R.id.menu_toggle_sticky:
                // The checked mark and the grid's stickiness are both flipped from their current
                // values, so they stay in step as long as they start in step.
                item.setChecked(!item.isChecked());
                ((StickyGridHeadersGridView) this.gridView).setAreHeadersSticky(!((StickyGridHeadersGridView) this.gridView)
                        .areHeadersSticky());
                break;

            case R.id.menu_use_list_adapter:
                this.gridView.setAdapter(new ArrayAdapter<String>(getActivity(),
                        R.layout.category_icon_item, getResources().getStringArray(R.array.countries)));

                // Relies on the menu saved by onCreateOptionsMenu, which has to run before any
                // item can be selected.
                menu.findItem(R.id.menu_use_list_adapter).setVisible(false);
                menu.findItem(R.id.menu_use_sticky_adapter).setVisible(true);
                menu.findItem(R.id.menu_toggle_sticky).setVisible(false);

                // Disable it here because the ListAdapter does not support headers.
                break;

            case R.id.menu_use_sticky_adapter:
                final Context context = getActivity().getApplicationContext();
                final String[] countries = getResources().getStringArray(R.array.countries);
                getResources().getStringArray(R.array.countries);
                // The sticky adapter is given the application context, while the plain adapter
                // above is given the activity.
                this.gridView.setAdapter(new StickyGridHeadersSimpleArrayAdapter<String>(context, countries,
                        R.layout.category_icon_header, R.layout.category_icon_item));

                menu.findItem(R.id.menu_use_list_adapter).setVisible(true);
                menu.findItem(R.id.menu_toggle_sticky).setVisible(true);
                menu.findItem(R.id.menu_use_sticky_adapter).setVisible(false);
                break;

            default:
                // Ids not handled here go to the base class, whose answer becomes the return
                // value.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible position, not the checked one; onViewCreated passes it back to
        // setSelection.
        outState.putInt("key_list_position", this.gridView.getFirstVisiblePosition());

        // The key is left out when nothing is checked, so the containsKey test in onViewCreated
        // skips the restore.
        if (this.activatedPosition != GridView.INVALID_POSITION) {
            outState.putInt("activated_position", this.activatedPosition);
        }
    }

    @Override
    public void onResume() {
        // Orientation follows the sensor when the SCREEN_ORIENTATION_KEY preference is true or
        // unset, and is fixed otherwise; it is applied on every resume, so a changed preference
        // takes effect on return.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("SCREEN_ORIENTATION_KEY", true)) {
            getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR );
        }
        super.onResume();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The asset_grid view must be a StickyGridHeadersGridView, since it is cast to that type
        // here and in the menu handler.
        this.gridView = (GridView) view.findViewById(R.id.asset_grid);
        this.gridView.setOnItemClickListener(this);

        /* set category icon */
        final List<HeaderItem> headers = new ArrayList<HeaderItem>();
        final List<IconItem> icons = new ArrayList<IconItem>();
        final String [] typeNames = { getActivity().getString( R.string.expense), getActivity().getString( R.string.income),  getActivity().getString( R.string.transfer) };
        // category types: expense, income, transfer
        final int [] categoryTypes = new int[] { 20, 10, 30 };
        // Gathers the categories of all three types in header order, so each header's count covers
        // the next run of IconItems.
        List<InvoiceRecord> temp = new ArrayList<InvoiceRecord>() ;

        for (int i = 0; i < typeNames.length; i++) {
            final InvoiceRecord[] allCategory = DatabaseManager.getInstance().getCategories( categoryTypes[i] );

            for ( int j = 0; j < allCategory.length; j++ )
            {
                temp.add( allCategory[ j ]);
            }
            // For example, 5 expense, 3 income and 2 transfer categories give headers counting 5,
            // 3 and 2 over ten icons in that order; a type with no categories still gets a header
            // with count zero.
            headers.add(new HeaderItem( typeNames[ i ] , allCategory.length ) );

        }

        // This cast requires the host to be CategoryIconItemListActivity, a stronger condition
        // than the listener check in onAttach.
        final int currentIconType = ((CategoryIconItemListActivity)getActivity()).iconType;

        final String[] parentPaths = getActivity().getResources().getStringArray(R.array.default_category_uuids);
        final String[] defaultIcons = getActivity().getResources().getStringArray(R.array.default_icons);
        // Any iconType other than 100, 200 or 300 falls back to the default icons.
        String [] currentArray = defaultIcons;

        // 100: default icons, 200: bear icons, 300: ball icons
        if ( currentIconType == 100 )
            currentArray = getActivity().getResources().getStringArray(R.array.default_icons);

        if (currentIconType == 200 )
            currentArray = getActivity().getResources().getStringArray(R.array.bear_icons);

        if ( currentIconType == 300 )
            currentArray = getActivity().getResources().getStringArray(R.array.ball_icons);

        final String type = "category_icon/";


        for (int i = 0; i < temp.size(); i++) {
            InvoiceRecord category = temp.get( i );

            // parentPaths and the chosen icon array are parallel: a memo equal to the j-th default
            // id gets the j-th icon, so the icon array needs at least as many entries. The memo
            // must be non-null, and a category matching no id keeps its stored description.
            for (int j = 0; j < parentPaths.length; j++) {
                if ( category.getMemo().equals(parentPaths[j])) {
                    // For example, a match at index 2 with the bear set gives category_icon/
                    // followed by the third bear icon name.
                    category.setDescription(type + currentArray[ j ]);
                    break;
                }
            }

            icons.add( new IconItem( category.getTitle(), category.getDescription() ) );
        }

        this.gridView.setAdapter(new CategoryIconAdapter(getActivity(), headers, icons ) );

        if (savedInstanceState != null) {
            // Without saved state, listPosition keeps whatever value the field already holds.
            listPosition = savedInstanceState.getInt("key_list_position");
        }

        gridView.setSelection(listPosition);


        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            final int position = savedInstanceState.getInt("activated_position");

            // A saved INVALID_POSITION unchecks the current activated position instead of checking
            // a new one.
            if (position == GridView.INVALID_POSITION)
                this.gridView.setItemChecked( this.activatedPosition, false);
            else
                this.gridView.setItemChecked(position, true);

            this.activatedPosition = position;
        }

        ((StickyGridHeadersGridView) this.gridView).setOnHeaderClickListener(this);
        ((StickyGridHeadersGridView) this.gridView).setOnHeaderLongClickListener(this);
        // Turns on the options menu; its handlers use the gridView assigned above.
        setHasOptionsMenu(true);
    }


}
