/*
 * Lists the records of one invoice period in a one-row-per-record RecyclerView. Only stored
 * records whose receipt number has the form of an invoice number are shown. The period is rebuilt
 * from the fragment arguments when the view is created, and the records are read from the database
 * then. After that it downloads a key and then the period's winning list. When the list arrives,
 * it is stored on the UI thread and the rows are redrawn to show each invoice's prize tier beside
 * its date. Until then, or if a download fails, the rows show only dates. The host activity must
 * be a BaseCheckWinningInvActivity, because a tap casts to it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.einvoice.BaseCheckWinningInvActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the winning check: the period's stored invoices, each with its prize once the
 * period's winning list has been downloaded. A tap shows the record through the activity.
 */
public class InvoiceListFragment extends Fragment {
    private InvoicePeriods.Period period;
    private Record[] records = new Record[0];
    /**
     * Null until the winning list has arrived; onBindViewHolder picks its text on it.
     */
    private WinningNumbers winningNumbers;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Only year and month are saved in the arguments, so a fragment recreated by the system can
     * rebuild the same period; free is not stored.
     */
    public static InvoiceListFragment newInstance(InvoicePeriods.Period period, boolean free) {
        InvoiceListFragment fragment = new InvoiceListFragment();
        Bundle args = new Bundle();
        args.putInt("year", period.getYear());
        args.putInt("month", period.getMonth());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        period = new InvoicePeriods.Period(getArguments().getInt("year"), getArguments().getInt("month"));
        List<Record> invoices = new ArrayList<>();
        // The bounds are yyyyMMdd strings from Period, the format records are stored in.
        for (Record record : DatabaseManager.getInstance().getRecordsBetween(period.getStart(), period.getEnd())) {
            // Only records that carry an invoice number (two letters, eight digits) are listed.
            if (record.getReceiptNum() != null && record.getReceiptNum().matches("[A-Za-z]{2}\\d{8}")) {
                invoices.add(record);
            }
        }
        records = invoices.toArray(new Record[0]);
        RecyclerView rv = new RecyclerView(inflater.getContext());
        rv.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final Record record = records[position];
                ((TextView) holder.itemView.findViewById(android.R.id.text1))
                        .setText(record.getReceiptNum() + "  " + record.getAmount());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(winningNumbers == null
                        ? record.getDate()
                        : PrizeMatcher.match(new InvoiceResponse.Invoice(record.getReceiptNum(), period.getKey()),
                                winningNumbers).getTier().getLabel() + " " + record.getDate());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseCheckWinningInvActivity) getActivity()).showRecordDetail(record);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return records.length;
            }
        };
        rv.setAdapter(adapter);
        loadWinningNumbers(rv);
        return rv;
    }

    private void loadWinningNumbers(final View view) {
        S3Transfer.getInstance(getContext()).downloadKey(getContext(), new S3Transfer.TransferCallback() {
            @Override
            public void onSuccess(AppInfo info) {
                // The fragment may be detached by the time the key arrives, and then getContext
                // would be null, so the second request is skipped.
                if (!isAdded()) return;
                InvoiceApiClient.getInstance().fetchWinningList(getContext(), period.getKey(), info,
                        new InvoiceApiClient.ResultCallback<WinningNumbers>() {
                            @Override
                            public void onSuccess(final WinningNumbers result) {
                                // The callback may run off the UI thread; posting to the view
                                // makes the field write and the adapter refresh happen on it.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        winningNumbers = result;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onError(String errorMsg) {
                                // Without a winning list the page keeps showing dates.
                            }
                        });
            }

            @Override
            public void onError2(Exception e) {
            }
        });
    }
}
