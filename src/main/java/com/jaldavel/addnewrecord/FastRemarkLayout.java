/*
 * Shows a remark editor made of a title row, a text field, a confirm button and a suggestion list
 * that RemarkSuggester refills whenever the text changes. showRemark must run before the button is
 * pressed or text is typed, because it sets the listener the button reports to and creates the
 * adapter the text watcher refreshes. Picking a suggestion only copies it into the field. The
 * remark reaches RemarkListener.onRemarkPicked only through the button, and expand clicks go to
 * onViewClicked.
 */
package com.jaldavel.addnewrecord;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import unnamed.DimensionUtil;
import unnamed.RemarkAdapter;
import unnamed.RemarkSuggester;

public class FastRemarkLayout extends BaseFastLayout {
    private final EditText editText;
    private final RecyclerView suggestionList;
    private RemarkListener callback;
    /**
     * Created in showRemark and null until then.
     */
    private RemarkAdapter remarkAdapter;

    public FastRemarkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        addView(configureTitle(R.string.addnew_add_remark, false, false));

        // Inflated without attaching so it can be wired up first; adding it after the title puts
        // it below the title row.
        View view = LayoutInflater.from(context).inflate(R.layout.fast_remark, this, false);
        editText = (EditText) view.findViewById(R.id.fast_remark_et);
        Button button = (Button) view.findViewById(R.id.fast_remark_btn);
        button.setTextColor(DimensionUtil.getThemeTextColor(context));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DimensionUtil.hideKeyboard(getContext(), editText);
                // The field text is reported exactly as typed, so it may be empty.
                callback.onRemarkPicked(editText.getText().toString());
            }
        });
        suggestionList = (RecyclerView) view.findViewById(R.id.fast_remark_rv);
        suggestionList.setLayoutManager(new LinearLayoutManager(context));
        addView(view);
    }

    public void showRemark(String previousText, final RemarkListener callback) {
        this.callback = callback;
        editText.setText(previousText);
        // Puts the cursor after the restored text; for "abc" it lands at index 3.
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String remark = editable.toString();
                String[] result = RemarkSuggester.getInstance().suggest(remark);
                // Also runs when a suggestion is picked, because onRemarkClick calls setText, so
                // the list then shows suggestions for the picked remark.
                remarkAdapter.setSuggestions(result);
            }
        });
        // The first list is computed directly because setText above ran before the watcher was
        // attached and did not trigger it.
        String[] suggestions = RemarkSuggester.getInstance().suggest(previousText);
        remarkAdapter = new RemarkAdapter(suggestions, new RemarkAdapter.OnRemarkClickListener() {
            @Override
            public void onRemarkClick(String remark) {
                editText.setText(remark);
                editText.setSelection(editText.getText().length());
            }
        });
        suggestionList.setAdapter(remarkAdapter);
        // The keyboard is shown last, once the field and list are filled.
        DimensionUtil.showKeyboard(getContext(), editText);
    }

    public void setEditTextTextColor(@ColorInt int color) {
        editText.setTextColor(color);
    }

    @Override
    protected void onExpandClicked(View v) {
        // An expand click before showRemark has set a listener is ignored.
        if (callback != null) {
            callback.onViewClicked(v);
        }
    }

    public interface RemarkListener {
        void onViewClicked(View v);

        void onRemarkPicked(String remark);
    }
}
