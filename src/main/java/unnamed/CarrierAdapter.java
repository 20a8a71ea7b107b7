/*
 * Shows a list of carrier cards in a RecyclerView and reports taps back to one listener. The
 * framework's create and bind calls go straight to inflateHolder and bindHolder, which inflate the
 * row layout and fill its icon and two text views from the Card at that position. The adapter
 * keeps the list it was constructed with and changes that same list in place when replaceCarriers
 * runs. Each view holder gets the listener when it is created and reports the position a click
 * came from.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CarrierAdapter extends RecyclerView.Adapter<CarrierAdapter.CarrierViewHolder> {

    /**
     * This is the caller's list object itself, not a copy; replaceCarriers clears and refills it,
     * so it must support clear and addAll.
     */
    private List<Card> carriers;

    /**
     * Handed to every view holder at creation time; the adapter itself never calls it.
     */
    private OnCarrierClickListener listener;

    @Override
    public CarrierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CarrierViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public CarrierAdapter(List<Card> carriers, OnCarrierClickListener listener) {
        this.carriers = carriers;
        this.listener = listener;
    }

    public CarrierAdapter.CarrierViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // passed only so the layout's params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_carrier, parent, false);
        return new CarrierAdapter.CarrierViewHolder(view, listener);
    }

    public void bindHolder(CarrierAdapter.CarrierViewHolder holder, int position) {
        Card carrier = carriers.get(position);
        // EASY_CARD cards get the card icon; every other card type, including a null cardType,
        // gets the phone icon.
        holder.cardTypeIcon.setImageResource(carrier.cardType == PaymentSubcategory.EASY_CARD ?
                R.drawable.ic_easy_card : R.drawable.ic_smartphone_black_24dp);
        holder.cardNameText.setText(carrier.cardName);
        holder.cardNoText.setText(carrier.cardNo);
    }

    @Override
    public int getItemCount() {
        return carriers.size();
    }

    /**
     * Uses the same indexes as the adapter positions the listener reports; an out-of-range
     * position throws IndexOutOfBoundsException.
     */
    public Card getCarrier(int position) {
        return carriers.get(position);
    }

    public void replaceCarriers(List<Card> newCarriers) {
        // Clearing first, then adding, keeps the same list object the adapter was built with, so
        // code holding that list sees the new contents.
        carriers.clear();
        carriers.addAll(newCarriers);
        // A full data-set change makes every visible row rebind, since no per-item changes are
        // computed.
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only sets values.
     */
    public static class CarrierViewHolder extends RecyclerView.ViewHolder {
        private final ImageView cardTypeIcon;
        private final TextView cardNameText;
        private final TextView cardNoText;

        public CarrierViewHolder(View itemView, final OnCarrierClickListener listener) {
            super(itemView);
            // getAdapterPosition is read at click time, not at bind time, so the listener gets the
            // row's current position even after items shift.
            itemView.findViewById(R.id.item_carrier_contain_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(getAdapterPosition());
                }
            });
            cardTypeIcon = (ImageView) itemView.findViewById(R.id.item_carrier_card_type_iv);
            cardNameText = (TextView) itemView.findViewById(R.id.item_carrier_card_name_tv);
            cardNoText = (TextView) itemView.findViewById(R.id.item_carrier_card_no_tv);
            // The action icon's click passes the icon view itself together with the position,
            // unlike the row click, which passes only the position.
            itemView.findViewById(R.id.item_carrier_action_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onActionClick(view, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Both callbacks receive adapter positions, which map back to cards through getCarrier.
     */
    public interface OnCarrierClickListener {
        void onItemClick(int position);

        void onActionClick(View view, int position);
    }

}
