/*
 * Shows the stored cards in a vertical RecyclerView through CarrierAdapter, which reports row and
 * action taps back to this activity as its listener. The adapter starts empty in onCreate and is
 * filled in onResume, so the list reflects changes made in the detail or editor screens once the
 * user comes back. Both the detail and the editor get the tapped card as a serializable extra
 * under the same key.
 */
package com.jaldavel.einvoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.BaseActivity;
import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Card;
import unnamed.CarrierAdapter;
import unnamed.DatabaseManager;

/**
 * The carrier list: a row opens the carrier's detail, its action icon the editor, and the add
 * button an empty editor. The list is read again whenever the screen comes back.
 */
public class EInvoiceActivity extends BaseActivity implements CarrierAdapter.OnCarrierClickListener {
    private CarrierAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_einvoice);
        // The carriers' default category and subcategories.
        DatabaseManager.getInstance().ensureEinvoiceCategory();
        RecyclerView rv = findViewById(R.id.activity_einvoice_carrier_rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; the adapter must exist before onResume, which only replaces its contents.
        adapter = new CarrierAdapter(new ArrayList<Card>(), this);
        rv.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refilled here rather than in onCreate so edits made in the opened screens show on
        // return; the array from the database is wrapped as a list.
        adapter.replaceCarriers(Arrays.asList(DatabaseManager.getInstance().listAllCards()));
    }

    public void onAddCarrierClick(View v) {
        startActivity(new Intent(this, AddCarrierActivity.class));
    }

    @Override
    public void onItemClick(int position) {
        // The position is the adapter's own, so getCarrier returns the card shown in that row.
        startActivity(new Intent(this, CarrierDetailActivity.class)
                .putExtra("EXTRA_SERIALIZABLE_CARRIER", adapter.getCarrier(position)));
    }

    @Override
    public void onActionClick(View view, int position) {
        startActivity(new Intent(this, AddCarrierActivity.class)
                .putExtra("EXTRA_SERIALIZABLE_CARRIER", adapter.getCarrier(position)));
    }
}
