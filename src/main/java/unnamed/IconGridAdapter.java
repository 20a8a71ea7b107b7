/*
 * Supplies a grid of category icons whose asset paths come from MoneyUtils, optionally preceded by
 * one blank entry. Each cell is a new LinearLayout holding a 45dp square ImageView, filled by an
 * ImageLoader that shows a stub first and calls notifyDataSetChanged on this adapter once the
 * bitmap arrives. init must run before the other methods, since it loads names and creates the
 * loader.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IconGridAdapter extends BaseAdapter{
	private String []names;
	
	/**
	 * Like getItemId, this returns the position, not the icon path.
	 */
	public Object getItem(int position) {
        return getPosition(position);
	} 
	private void loadNames(Context c){
		names = MoneyUtils.getCategoryIconPaths(c);
	}
	private void loadNamesWithBlank(Context c){
		List<String> tmp=new ArrayList<String>();
		// The blank entry sits at index 0, moving every icon path up by one position.
		tmp.add("");
		tmp.addAll(Arrays.asList(MoneyUtils.getCategoryIconPaths(c)));
		names = tmp.toArray(new String[tmp.size()]);
	}
	public String[] getNames(){
		return names;
	}
	private Context context;
	public IconGridAdapter(Context c) {
		this.init(c,false);
	}
	public IconGridAdapter(Context c,boolean isAddBlank) {
		this.init(c,isAddBlank);	
	}
	public void init(Context context,boolean isAddBlank){
		this.context = context;
		if(isAddBlank) loadNamesWithBlank(this.context); else loadNames(this.context);
		loader = new ImageLoader(this.context,this);
		final float scale = context.getResources().getDisplayMetrics().density;
		// Three dp rounded to whole pixels: at density 2.0, 3*2+0.5 = 6.5, which the int cast
		// turns into 6.
		spacing=(int) (3 * scale + 0.5f);
	}
	public int getCount() {
		return names.length;
	}

	public Integer getPosition (int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	int spacing; 
	public ImageLoader loader;	
	public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is never reused; every call builds new views and queues a load for
				// the new ImageView.
				ImageView imageView = new ImageView(context);
				float iconHeightDp=AppUtils.dpToPx(45,context);
				float iconWidthDp=AppUtils.dpToPx(45,context);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams((int)iconWidthDp,(int)iconHeightDp);
				LinearLayout container=new LinearLayout(context);
				container.setGravity(Gravity.CENTER_HORIZONTAL);
				container.addView(imageView, params);
				loader.display(names[position], (Activity) context, imageView);
				return container;			
	}	
}
