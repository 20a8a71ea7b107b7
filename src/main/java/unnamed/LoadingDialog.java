/*
 * Progress dialog that also keeps the Context it was created with in a field.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog {
	Context context;
	
	public LoadingDialog(Context context) {
		super(context);
		this.context=context;
	}
}
