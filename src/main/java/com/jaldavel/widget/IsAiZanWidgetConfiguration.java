/*
 * Lets the user pick one of three widget styles by swiping between preview pages, then hands the
 * choice to the widget provider. onCreate resets the stored style to 0, returns a cancelled result
 * until the user confirms, sets the background from the wallpaper or a bundled image, and fills in
 * the three pages of a ViewFlipper. Swipes on the background move the flipper, and the index of
 * the page then shown is committed as WIDGET_STYLE in the default preferences. The provider reads
 * that key in onEnabled, which selectWidgetStyle calls before returning RESULT_OK and finishing.
 */
package com.jaldavel.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaldavel.android.R;

import unnamed.AppUtils;
import unnamed.WallpaperHelper;

public class IsAiZanWidgetConfiguration extends Activity implements
		View.OnTouchListener {

	/**
	 * Id of the widget being configured, read from the launching intent. It stays 0, the int
	 * default, when the intent carries no extras, and it is echoed back in every result.
	 */
	private int appWidgetId;

	/**
	 * Item labels for the preview pages, loaded in onCreate before the initPage methods read
	 * entries 0 to 2, so the array resource needs at least three entries.
	 */
	String[] labels;
	/**
	 * Built once and reused for both the cancelled result set in onCreate and the OK result set in
	 * selectWidgetStyle, so both results carry the same widget id.
	 */
	private Intent resultIntent = new Intent();

	// 用以判断手势移动的开始位置
	private float touchStartX;

	/**
	 * Assigned at the end of onCreate and written only by updateStyleText after a swipe, so it
	 * keeps its layout text until the first page change.
	 */
	private TextView explanationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_configuration);

		// 初始化设置
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Resets the stored style to 0 on every launch to match the flipper's first page, so a
		// style chosen in an earlier session is not carried over unless the user swipes again.
		settings.edit().putInt("WIDGET_STYLE", 0).commit();

		// 从intent中取出ID
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

		// 接下来会用上的变量
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Set before anything else can fail, so backing out leaves a cancelled result and the
		// launcher does not add the widget; selectWidgetStyle replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, resultIntent);

		RelativeLayout bg = (RelativeLayout) findViewById(R.id.widget_page_background);
		// Swipes are detected on the whole background and handled by this activity's onTouch.
		bg.setOnTouchListener(this);

		Log.e("config", "" + AppUtils.sdkVersion);
		Log.e("config", "4");

		boolean hasPreloaded = false;
		// preload may throw anything, so the catch takes Throwable. hasPreloaded becomes true only
		// when preload returned normally, and only then is getWallpaper used.
		try {
			// 加载壁纸
			WallpaperHelper.preload();
			hasPreloaded = true;
		} catch (Throwable e) {
		}
		// 设置背景
		if (hasPreloaded == true) {
			findViewById(R.id.widget_page_background)
					.setBackgroundDrawable(
							WallpaperHelper.getWallpaper(this));
		} else {
			// Fallback when preload threw: a bundled example image instead of the device
			// wallpaper.
			findViewById(R.id.widget_page_background)
					.setBackgroundResource(R.drawable.widget_example_wallpaper);
		}

		labels = getResources().getStringArray(R.array.widget_page_one_labels);

		// The three pages are flipper children 0, 1 and 2, and that index is what onTouch stores
		// as WIDGET_STYLE, so each init method must style its page like the provider's branch for
		// the same number.
		initPageOne();
		initPageTwo();
		initPageThree();

		explanationView = (TextView) findViewById(R.id.widget_explaination);
	}

	/**
	 * 设定组件第一页
	 */
	private void initPageOne() {
		// Page 0 previews style 0. No body background is set here, so the background behind it
		// shows through, and the text colours are the same values the provider uses for style 0.
		View page = (View) findViewById(R.id.widget_flip1);

		TextView label1 = (TextView) page.findViewById(R.id.widget_item1_label);
		TextView label2 = (TextView) page.findViewById(R.id.widget_item2_label);
		TextView label3 = (TextView) page.findViewById(R.id.widget_item3_label);

		TextView tEx1 = (TextView) page
				.findViewById(R.id.widget_today_expense_content);
		TextView tEx2 = (TextView) page.findViewById(R.id.widget_item1_content);
		TextView tEx3 = (TextView) page.findViewById(R.id.widget_item2_content);
		TextView tEx4 = (TextView) page.findViewById(R.id.widget_item3_content);

		label1.setText(labels[0]);
		label2.setText(labels[1]);
		label3.setText(labels[2]);

		tEx1.setTextColor(Color.rgb(232, 20, 20));
		tEx2.setTextColor(Color.rgb(232, 20, 20));
		tEx3.setTextColor(Color.rgb(100, 130, 240));
		tEx4.setTextColor(Color.rgb(15, 150, 240));
	}

	/**
	 * 设定组件第二页
	 */
	private void initPageTwo() {

		View page = (View) findViewById(R.id.widget_flip2);

		// background
		View body = page.findViewById(R.id.widget_body);
		// Page 1 previews style 1 with the black body and tab drawables the provider uses for that
		// style.
		body.setBackgroundResource(R.drawable.widget_background_black);

		// tab selected
		View tabBtn1 = page.findViewById(R.id.widget_tab_one);
		tabBtn1.setBackgroundResource(R.drawable.widget_tab_focus_black);

		// tab 2 and 3 unselected
		View tabBtn2 = page.findViewById(R.id.widget_tab_two);
		tabBtn2.setBackgroundResource(R.drawable.widget_tab_unfocus_black);
		View tabBtn3 = page.findViewById(R.id.widget_tab_three);
		tabBtn3.setBackgroundResource(R.drawable.widget_tab_unfocus_black);

		TextView label1 = (TextView) page.findViewById(R.id.widget_item1_label);
		TextView label2 = (TextView) page.findViewById(R.id.widget_item2_label);
		TextView label3 = (TextView) page.findViewById(R.id.widget_item3_label);

		TextView content1 = (TextView) page
				.findViewById(R.id.widget_item1_content);
		content1.setTextColor(Color.RED);
		label1.setText(labels[0]);

		TextView content2 = (TextView) page
				.findViewById(R.id.widget_item2_content);
		content2.setTextColor(Color.rgb(100, 130, 240));
		label2.setText(labels[1]);

		TextView content3 = (TextView) page
				.findViewById(R.id.widget_item3_content);
		content3.setTextColor(Color.rgb(15, 150, 240));
		label3.setText(labels[2]);

	}

	/**
	 * 设定组件第三页
	 */
	private void initPageThree() {

		// Page 2 previews style 2. Because the body is white, the tab and label text are switched
		// to dark colours, matching the provider's handling of that style.
		View page = (View) findViewById(R.id.widget_flip3);

		// background
		View body = page.findViewById(R.id.widget_body);
		body.setBackgroundResource(R.drawable.widget_background_white);

		// all 3 tabs
		Button tabBtn1 = (Button) page.findViewById(R.id.widget_tab_one);
		Button tabBtn2 = (Button) page.findViewById(R.id.widget_tab_two);
		Button tabBtn3 = (Button) page.findViewById(R.id.widget_tab_three);

		TextView todayExpenseLabel = (TextView) page
				.findViewById(R.id.widget_today_expense_label);
		TextView label1 = (TextView) page.findViewById(R.id.widget_item1_label);
		TextView label2 = (TextView) page.findViewById(R.id.widget_item2_label);
		TextView label3 = (TextView) page.findViewById(R.id.widget_item3_label);

		TextView content1 = (TextView) page
				.findViewById(R.id.widget_item1_content);
		TextView content2 = (TextView) page
				.findViewById(R.id.widget_item2_content);
		TextView content3 = (TextView) page
				.findViewById(R.id.widget_item3_content);

		// tab selected
		tabBtn1.setBackgroundResource(R.drawable.widget_tab_focus_white);
		tabBtn2.setBackgroundResource(R.drawable.widget_tab_unfocus_white);
		tabBtn3.setBackgroundResource(R.drawable.widget_tab_unfocus_white);

		tabBtn1.setTextColor(Color.BLACK);
		tabBtn2.setTextColor(Color.BLACK);
		tabBtn3.setTextColor(Color.BLACK);

		todayExpenseLabel.setTextColor(Color.BLACK);
		label1.setTextColor(Color.rgb(100, 100, 100));
		label2.setTextColor(Color.rgb(100, 100, 100));
		label3.setTextColor(Color.rgb(100, 100, 100));

		label1.setText(labels[0]);
		label2.setText(labels[1]);
		label3.setText(labels[2]);

		content1.setTextColor(Color.RED);
		content2.setTextColor(getResources().getColor(R.color.billgreen_free));
		content3.setTextColor(Color.rgb(15, 150, 240));

	}

	/**
	 * update the text to comment the widget style
	 */
	private void updateStyleText() {
		// Reads back the value onTouch has just committed; values other than 0, 1 and 2 leave the
		// text unchanged.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		int widgetStyle = settings.getInt("WIDGET_STYLE", 0);
		switch (widgetStyle) {
		case 0: {
			String style = "透明型";
			explanationView.setText(style);
			break;
		}
		case 1: {
			String style = "經典黑";
			explanationView.setText(style);
			break;
		}
		case 2: {
			String style = "珍珠白";
			explanationView.setText(style);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Takes a View, matching the signature of a layout click handler. It calls onEnabled on a
	 * fresh provider so the widget is drawn at once with the style stored in preferences, then
	 * returns RESULT_OK so the widget is kept.
	 */
	public void selectWidgetStyle(View v) {
		// initiate the widget
		IsAiZanWidgetProvider provider = new IsAiZanWidgetProvider();
		provider.onEnabled(this);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * 更新指示器
	 */
	private void updateIndicators(int screen) {
		// L1 and L2 show when pages lie to the left, and R1 and R2 when pages lie to the right:
		// page 0 shows both R views, page 1 shows L1 and R2, and page 2 shows both L views. Any
		// other index changes nothing.
		ImageView l1 = (ImageView) findViewById(R.id.widget_indicator_L1);
		ImageView l2 = (ImageView) findViewById(R.id.widget_indicator_L2);
		ImageView r1 = (ImageView) findViewById(R.id.widget_indicator_R1);
		ImageView r2 = (ImageView) findViewById(R.id.widget_indicator_R2);

		switch (screen) {
		case 0:
			l1.setVisibility(View.INVISIBLE);
			l2.setVisibility(View.INVISIBLE);
			r1.setVisibility(View.VISIBLE);
			r2.setVisibility(View.VISIBLE);
			break;
		case 1:
			l1.setVisibility(View.VISIBLE);
			l2.setVisibility(View.INVISIBLE);
			r1.setVisibility(View.INVISIBLE);
			r2.setVisibility(View.VISIBLE);
			break;
		case 2:
			l1.setVisibility(View.VISIBLE);
			l2.setVisibility(View.VISIBLE);
			r1.setVisibility(View.INVISIBLE);
			r2.setVisibility(View.INVISIBLE);
			break;
		}
	}

	// 重写触摸事件
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Minimum horizontal travel, in pixels, for a swipe; shorter moves are ignored.
		float offset = 50f;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// 取得手势的开始位置
			touchStartX = event.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			// 取得手势的结束位置
			float touchEndX = event.getX();

			// 数据暂时放到preferences中
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

			// A move to the right by more than offset goes to the previous page. For example, a
			// start of 100 and an end of 200 passes because 100 < 150. Page 0 has no previous
			// page, so nothing changes there and the pages never wrap around.
			if (touchStartX < touchEndX - offset) {
				ViewFlipper flipper = (ViewFlipper) findViewById(R.id.widget_pages);
				Animation pushRightIn = AnimationUtils.loadAnimation(this,
						R.anim.push_right_in);
				Animation pushRightOut = AnimationUtils.loadAnimation(this,
						R.anim.push_right_out);
				flipper.setInAnimation(pushRightIn);
				flipper.setOutAnimation(pushRightOut);

				if (flipper.getDisplayedChild() != 0) {
					flipper.showPrevious();
					// 更新指示器
					updateIndicators(flipper.getDisplayedChild());
					// The child index after the flip is the style number, so swiping is the only
					// way the choice changes in this activity.
					settings.edit().putInt("WIDGET_STYLE", flipper.getDisplayedChild()).commit();
					updateStyleText();
				}
			}
			// A move to the left by more than offset goes to the next page, stopping at the last
			// page, index 2.
			if (touchStartX > touchEndX + offset) {
				ViewFlipper flipper = (ViewFlipper) findViewById(R.id.widget_pages);
				Animation pushLeftin = AnimationUtils.loadAnimation(this,
						R.anim.push_left_in);
				Animation pushLeftOut = AnimationUtils.loadAnimation(this,
						R.anim.push_left_out);
				flipper.setInAnimation(pushLeftin);
				flipper.setOutAnimation(pushLeftOut);

				if (flipper.getDisplayedChild() != 2) {
					flipper.showNext();
					// 更新指示器
					updateIndicators(flipper.getDisplayedChild());
					settings.edit().putInt("WIDGET_STYLE", flipper.getDisplayedChild()).commit();
					updateStyleText();
				}
			}
			break;
		}
		}

		// Returning true consumes every event, including ACTION_DOWN, so this listener keeps
		// receiving the gesture and gets the ACTION_UP that completes the swipe.
		return true;
	}

}
