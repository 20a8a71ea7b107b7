/*
 * Supplies the base loan-trial screen with an AdLoanCalculator and a keypad view. createView
 * inflates the keyboard layout that AppUtils picks for this context and clears the calculator
 * area's background. It then gives every key the same listener. On a press, that listener vibrates
 * only when AppUtils.debugEnabled is set, then passes the click to whatever OnClickListener is
 * stored as the inflated view's tag. The tag is read on each press, so a handler set after
 * createView returns still gets key presses.
 */
package com.jaldavel.loantrial;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;

import com.jaldavel.android.R;

import unnamed.AdLoanCalculator;
import unnamed.LoanCalculator;
import unnamed.AppUtils;

public class LoanTrailWithAdActivity extends BaseLoanTrialActivity {
    @Override
    protected LoanCalculator createCalculator() {
        return new AdLoanCalculator();
    }

    @Override
    protected View createView() {
        int res = AppUtils.getKeyboardLayout(LoanTrailWithAdActivity.this);
        // Inflating with a null parent means the root's layout parameters are not applied here;
        // the caller of createView decides where the view goes.
        final View v = LayoutInflater.from(this).inflate(res, null);
        v.findViewById(R.id.calculatorLayout).setBackgroundColor(Color.TRANSPARENT);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // The 30 ms vibration is tied to the debug flag, so normal builds give no haptic
                // feedback.
                if (AppUtils.debugEnabled) {
                    vibrator.vibrate(30);
                }
                // The keypad's tag may carry the listener that handles the key press
                Object tag = v.getTag();
                // A missing or non-listener tag drops the press after the optional vibration;
                // nothing else reacts to the key.
                if (tag instanceof View.OnClickListener) {
                    ((View.OnClickListener) tag).onClick(view);
                }
            }
        };

        // All eighteen key buttons share one listener, so the forwarded handler must tell keys
        // apart by the view it receives.
        v.findViewById(R.id.button_ac).setOnClickListener(listener);
        v.findViewById(R.id.button_del).setOnClickListener(listener);
        v.findViewById(R.id.button_ok).setOnClickListener(listener);
        v.findViewById(R.id.button_1).setOnClickListener(listener);
        v.findViewById(R.id.button_2).setOnClickListener(listener);
        v.findViewById(R.id.button_3).setOnClickListener(listener);
        v.findViewById(R.id.button_4).setOnClickListener(listener);
        v.findViewById(R.id.button_5).setOnClickListener(listener);
        v.findViewById(R.id.button_6).setOnClickListener(listener);
        v.findViewById(R.id.button_7).setOnClickListener(listener);
        v.findViewById(R.id.button_8).setOnClickListener(listener);
        v.findViewById(R.id.button_9).setOnClickListener(listener);
        v.findViewById(R.id.button_0).setOnClickListener(listener);
        v.findViewById(R.id.button_add).setOnClickListener(listener);
        v.findViewById(R.id.button_minus).setOnClickListener(listener);
        v.findViewById(R.id.button_multiply).setOnClickListener(listener);
        v.findViewById(R.id.button_divide).setOnClickListener(listener);
        v.findViewById(R.id.button_dot).setOnClickListener(listener);

        return v;
    }
}
