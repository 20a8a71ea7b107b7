/*
 * Callback for an account dialog's end: a completed change or a dismissal.
 */
package unnamed;

/**
 * Told how an account dialog of AccountManagement ended: onOK after an add, edit or delete with
 * the account's name, onCancel when it was dismissed.
 */
public interface AccountDialogCallback {

	void onOK(String message, String account);

	void onCancel();
}
