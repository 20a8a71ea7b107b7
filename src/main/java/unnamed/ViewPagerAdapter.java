/*
 * Pages through a fixed Vector of views, one page per element in order. instantiateItem adds the
 * page's view to the container and returns that same view as the page key. isViewFromObject
 * therefore compares the two directly, and destroyItem casts the key back to remove it.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

public class ViewPagerAdapter extends PagerAdapter {
	
	private Vector<View> views;
	private Context context;

	public ViewPagerAdapter(Context context,Vector<View> views) {
		this.context =context ;
		this.views = views;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// position must be a valid index into views. The Vector is held by reference, so changing
		// it calls for notifyDataSetChanged.
		View v = views.get(position);
		container.addView(v);
		return v;
	}
	@Override
	public int getCount() {
		return views.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}
	
	
}
