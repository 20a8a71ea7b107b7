/*
 * Builds its screen in code: a numeric EditText over an OK button in a vertical LinearLayout. An
 * incoming Integer extra pre-fills the field, and any other or missing value leaves it blank. OK
 * returns only when the field holds a count of at least 1; otherwise the tap does nothing and the
 * screen stays.
 */
package com.jaldavel.installment;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jaldavel.android.BaseActivity;
import com.jaldavel.android.R;

import java.io.Serializable;

/**
 * Installment editor: the number of installments. Reads EXTRA_INSTALLMENT (the count, or null for
 * a new one) and returns the typed count under EXTRA_INSTALLMENT with RESULT_OK.
 */
public class InstallmentActivity extends BaseActivity {

    private EditText countView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.installment);
        countView = new EditText(this);
        // Without signed or decimal flags the keyboard offers digits only.
        countView.setInputType(InputType.TYPE_CLASS_NUMBER);
        Serializable installment = getIntent().getSerializableExtra("EXTRA_INSTALLMENT");
        // instanceof is false for null as well, so a new installment starts with an empty field.
        if (installment instanceof Integer) {
            countView.setText(installment.toString());
        }
        Button ok = new Button(this);
        ok.setText(R.string.OK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = countView.getText().toString();
                // Empty text or a count below 1 is ignored rather than answered, so the caller
                // only ever sees RESULT_OK with a count of 1 or more: "0" stays on screen, "3"
                // returns 3.
                if (text.isEmpty() || Integer.parseInt(text) < 1) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra("EXTRA_INSTALLMENT", Integer.valueOf(text));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(countView);
        layout.addView(ok);
        setContentView(layout);
    }
}
