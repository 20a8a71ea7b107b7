/*
 * A ViewPager that installs an InfinitePagerAdapter and a PageChangeHandler, each given this view.
 * It keeps the page containers, titles, current page number, indicator images, listener and a
 * cache path, which outside code reads and writes through the static accessors. Each added page is
 * wrapped in its own FrameLayout with a placeholder title, and the pager starts at position 1
 * without animation.
 */
package com.jaldavel.android;

import android.content.Context;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.LinkedList;

import unnamed.InfinitePagerAdapter;
import unnamed.PageChangeHandler;
import unnamed.PageSelectionListener;

public class InfinitePageView extends ViewPager
{
	/**
	 * Built once per instance from the external storage root and exposed through getCachePath.
	 */
	private final String cachePath = Environment.getExternalStorageDirectory()+"/.examplestudio/cache/";
	private LinkedList<String> titles = new LinkedList<String>();
	private LinkedList<FrameLayout> pageLayouts 	= new LinkedList<FrameLayout>();
	private PageSelectionListener listener = null;
	private OnPageChangeListener pageChangeListener = new PageChangeHandler(this);
	private int currentPage = 0;
	/**
	 * Field initializers run before the constructor body, so the adapter and the handler already
	 * exist when the constructor installs them.
	 */
	private PagerAdapter adapter = new InfinitePagerAdapter(this);
	
	public void addPage(View pageView)
	{
		// The containers and titles lists grow in step, so one index refers to one page in both.
		FrameLayout container = new FrameLayout(this.getContext());
		container.addView(pageView);
		pageLayouts.add(container);
		titles.add("Untitled");
	}
	
	public InfinitePageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setAdapter(adapter);
		setOnPageChangeListener(pageChangeListener);
		// Starts on position 1 with no animation, while currentPage stays 0 until setCurrentPage
		// is called.
		setCurrentItem(1, false);
	}
	
	public void setListener(PageSelectionListener listener) 
	{
		this.listener = listener;
	}
	
	public static void setCurrentPage(InfinitePageView instance, int currentPage)
	{
		instance.currentPage = currentPage;
	}
	
	public static int getCurrentPage(InfinitePageView instance)
	{
		return instance.currentPage;
	}
	
	public static void setIndicators(InfinitePageView instance, ImageView indicators[])
	{
		instance.indicators = indicators;
	}
	
	private ImageView indicators[];
	
	public static ImageView[] getIndicators(InfinitePageView instance)
	{
		return instance.indicators;
	}
	
	public static String getCachePath(InfinitePageView instance)
	{
		return instance.cachePath;
	}
	
	/**
	 * Returns the live raw list rather than a copy, so changes made by the caller affect the
	 * pager's pages.
	 */
	public static LinkedList getPageLayouts(InfinitePageView instance)
	{
		return instance.pageLayouts;
	}
	
	public static PageSelectionListener getListener(InfinitePageView instance)
	{
		return instance.listener;
	}
}
