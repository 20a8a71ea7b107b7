/*
 * Backs a list of CurrencyRate rows held in items, highlighting the row at index selected and
 * letting a row's refresh button fetch a fresh rate. In MODE_ACCOUNT and MODE_DEFAULT the last
 * position is drawn as an "add new" row instead of a currency. In those modes the leading rows
 * (positions 0 and 1 in MODE_ACCOUNT, position 0 in MODE_DEFAULT) hide their refresh button. A
 * refresh runs CurrencyButton.RateFetchTask, writes the fetched rate through DatabaseManager,
 * rewrites that row's rateText and calls notifyDataSetChanged so the list redraws.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavel.android.CurrencyButton;
import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

public class CurrencyListAdapter extends BaseAdapter {
	/**
	 * Keeps the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		View background;
		TextView code;
		TextView description;
		TextView rate;
		ImageButton refreshButton;
		ImageView flag;
	}
	public Activity activity;
	public Context context;
	public List<CurrencyRate> items;
	public int selected=-1;
	public int mode;
	public CurrencyListAdapter(Context c,int mode) {

		// The context must be an Activity, or this cast throws ClassCastException.
		this.activity = (Activity) c;
		this.context = c;
		this.mode=mode;
		items = new ArrayList<CurrencyRate>();

	}

	public int getCount() {

		return items.size();
	}

	/**
	 * Returns the position itself as an Integer, not the CurrencyRate at that position.
	 */
	public Object getItem(int arg0) {

		return arg0;
	}

	public long getItemId(int arg0) {

		return arg0;
	}

	public View getView(final int position, View v, ViewGroup parent) {

		View rowView = v;
		ViewHolder holder;
		if (v == null) {

			rowView = LayoutInflater.from(context).inflate(R.layout.currency_row, null);
			holder = new ViewHolder();
			holder.background = rowView.findViewById(R.id.bg);
			holder.code= (TextView) rowView.findViewById(R.id.currencyCode);
			holder.description = (TextView) rowView.findViewById(R.id.currencyDes);
			holder.rate = (TextView) rowView.findViewById(R.id.currencyRate);
			holder.flag = (ImageView) rowView.findViewById(R.id.imageView);
			holder.refreshButton= (ImageButton) rowView.findViewById(R.id.refreshButton);
			rowView.setTag(holder);	

		} else {

			holder = (ViewHolder) rowView.getTag();	
		}

		// items.get runs for every position, the "add new" row included, so items needs an entry
		// at the last index even though that row never reads it.
		final CurrencyRate r = items.get(position);

		// The background is set on both branches because a recycled row may still carry the
		// highlight from another position.
		if ( selected == position ) {	

			holder.background.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.light_yellow)));

		} else {

			holder.background.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		}

		if(((mode==CurrencyButton.MODE_ACCOUNT)||(mode==CurrencyButton.MODE_DEFAULT)) && position==this.getCount()-1){

			holder.code.setText("");
			holder.rate.setText("");
			holder.description.setText(context.getResources().getText(R.string.addnew_add));
			holder.flag.setVisibility(View.INVISIBLE);
			holder.refreshButton.setVisibility(View.INVISIBLE);

		}else{

			holder.code.setText(r.currencyCode);
			holder.rate.setText(r.rateText);
			holder.description.setText(r.currencyName);
			String flagName=r.flagFile;

			// Only names containing ".png" are loaded from the flag_icon asset folder; any other
			// name clears the image.
			if(flagName.contains(".png")){

				holder.flag.setImageBitmap(MoneyUtils.loadAssetBitmap(context, "flag_icon/"+flagName));
			}else holder.flag.setImageBitmap(null);

			TouchEffects.attachImageButtonTouch(holder.refreshButton);
			// Each bind attaches a new listener that captures this row's position, replacing the
			// listener left behind by recycling.
			holder.refreshButton.setOnClickListener(new View.OnClickListener(){

				public void onClick (View v) {
					if(MoneyUtils.isNetworkConnected(context))refreshRate(position);
				}
			});
			if(mode==CurrencyButton.MODE_ACCOUNT){
				if(position==0){
					holder.flag.setVisibility(View.VISIBLE);
					holder.refreshButton.setVisibility(View.INVISIBLE);
				}else if(position==1){
					holder.flag.setVisibility(View.VISIBLE);
					holder.refreshButton.setVisibility(View.INVISIBLE);
				}else{

					holder.flag.setVisibility(View.VISIBLE);
					holder.refreshButton.setVisibility(View.VISIBLE);
				}
			}

			if(mode==CurrencyButton.MODE_DEFAULT){
				if(position==0){
					holder.flag.setVisibility(View.VISIBLE);
					holder.refreshButton.setVisibility(View.INVISIBLE);
				}else{
					holder.flag.setVisibility(View.VISIBLE);
					holder.refreshButton.setVisibility(View.VISIBLE);
				}
			}

		}

		return rowView;
	}

	void refreshRate (final int position) {

		final CurrencyRate rate = items.get(position);
		if ( MoneyUtils.isNetworkConnected(context) ) {
			CurrencyButton.RateFetchTask.RateFetchedListener listener = new CurrencyButton.RateFetchTask.RateFetchedListener() {
				
				@Override
				public void onRateFetched(String rateValue) {
					// A fetched value of "0" counts as an unsupported currency: a toast is shown
					// and nothing is stored. Any other value, such as 1.25, is saved and shown as
					// rateText "1:1.25".
					if(rateValue.equals("0"))
					{
						Toaster.showToast(R.string.no_support,context);
						return;

					}else{
						DatabaseManager.getInstance().updateCurrency(rate.currencyCode, rateValue,rate.currencyName);
						rate.rateText = "1:" + rateValue;
						items.set(position, rate);
						notifyDataSetChanged();

					}
					
				}
			};
			CurrencyButton.RateFetchTask task = new CurrencyButton.RateFetchTask(context, rate.currencyCode,listener);
			task.execute();

		} else {

			Toaster.showToast(R.string.no_network, context);
		}
	}
}
