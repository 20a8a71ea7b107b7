/*
 * List row view showing a flag image and three text labels; setPhoto loads a bitmap from the
 * flag_icon asset folder through mContext, and the other setters write straight into their
 * TextViews.
 */
package com.jaldavel.android;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.MoneyUtils;

public class TestItemView extends LinearLayout {

	public void setMainFlag(int newMainFlag) {
    }

	
	
	protected TestItemView() {
		super(null);
	}

	/**
	 * filePath is relative to the flag_icon asset folder, so "x.png" loads flag_icon/x.png.
	 */
	public void setPhoto(String filePath) {
        mCurrency.setImageBitmap(MoneyUtils.loadAssetBitmap(
        		mContext, "flag_icon/"+filePath));
	}
	
	public void setText(String title) {
        mCurrencyName.setText(title);
       
    }
	
	public void setRate(String date) {
		 mCurrency_Rate.setText(date);
	 }
	
	public void setPs(String ps){
		mCurrencyInCode.setText(ps);
		
	}
	
	
	

	private ImageView mCurrency;
	private TextView mCurrencyName;
	private TextView mCurrency_Rate;
	private TextView mCurrencyInCode;
	
	
	private Context mContext;
	}
