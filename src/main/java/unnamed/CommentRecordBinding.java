/*
 * Keeps the record, the click listener and a dirty flag. setVariable and invalidateAll set the
 * flag and ask for a rebind; executeBindings clears it and writes the two text views from the
 * record. The click handler is attached once in the constructor and reads the fields only at tap
 * time, so the variables may be set in any order after construction.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldavel.android.R;

/**
 * Hand-written binding of item_comment_record: the record's date, category, amount and remark,
 * its latest comment and comment count; a tap hands the record to the click listener.
 */
public class CommentRecordBinding extends ViewDataBinding {
    private CommentRecordItem record;
    private OnCommentRecordClickListener clickListener;
    private boolean dirty;

    CommentRecordBinding(View root) {
        // There is no DataBindingComponent and there are zero observable local fields, which is
        // why onFieldChange has nothing to react to.
        super((DataBindingComponent) null, root, 0);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && record != null) {
                    clickListener.onClick(record);
                }
            }
        });
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // The known ids are record, clickListener and position. Position is accepted and marks the
        // binding dirty, but its value is not kept; any other id returns false without a rebind.
        if (variableId == BindingVariables.record) {
            record = (CommentRecordItem) value;
        } else if (variableId == BindingVariables.clickListener) {
            clickListener = (OnCommentRecordClickListener) value;
        } else if (variableId != BindingVariables.position) {
            return false;
        }
        dirty = true;
        requestRebind();
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        // Until a record is set there is nothing to show, and the views keep their current text.
        if (record == null) {
            return;
        }
        Record r = record.getRecord();
        View root = getRoot();
        ((TextView) root.findViewById(R.id.item_comment_record_title_tv)).setText(
                r.getDate() + "  " + r.getCategoryName() + "  " + r.getAmount() + "  " + r.getRemark());
        // With no comments the info holds empty strings and count 0, so the line reads ": (0)".
        CommentRecordItem.CommentInfo info = record.getCommentInfo();
        ((TextView) root.findViewById(R.id.item_comment_record_comment_tv)).setText(
                info.getUserName() + ": " + info.getContent() + " (" + info.getCount() + ")");
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because the binding observes no fields.
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
