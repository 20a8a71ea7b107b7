/*
 * Drives an on-screen calculator keypad that edits an amount and, on "=", writes the result into a
 * Record, converting between an account currency and the main currency. Every button tap reaches
 * clicked, which keeps a small expression state (left operand, operator, current input, plus flags
 * for awaiting an operand and a typed decimal point). It evaluates strictly left to right with no
 * precedence and pushes the text to a CalculatorCallback. toggle or showImmediately must supply
 * the mode, amount, record, rate and currency code, and setCallback must run before any tap.
 * Hiding through toggle or hide runs clicked on the OK button so the pending input gets processed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.jaldavel.android.R;

public class CalculatorPopup {
	private final View popupView;
	private CalculatorCallback callback;
	/**
	 * An empty string means there is no pending left operand; operator is likewise empty when none
	 * is set.
	 */
	private String leftOperand = "";
	/**
	 * "0" is the reset value; a digit typed over a lone "0" replaces it rather than following it.
	 */
	private String currentInput = "0";
	private String operator = "";
	/**
	 * True right after an operator, while currentInput is still empty; another operator then only
	 * swaps the operator instead of evaluating.
	 */
	private boolean awaitingOperand = false;
	private boolean decimalEntered = false;
	private final Animation popupAnimation;
	/**
	 * Mode 0 edits the record amount with a live main-currency preview; mode 1 edits the value
	 * stored through setCategoryCode and back-fills the amount from it.
	 */
	private int mode = 0;
	private Activity activity;
	private Record inputState;
	private String exchangeRate;
	private InvoiceTable accountList;
	private String currencyCode;

	public CalculatorPopup(Activity activity, InvoiceTable accountList,
			FrameLayout calculatorPanel) {
		this.activity = activity;
		this.accountList = accountList;
		popupAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.popup_show);
		int layout_id = AppUtils.getKeyboardLayout(activity);
		popupView = LayoutInflater.from(activity).inflate(layout_id, null,
				false);
		popupView.setVisibility(View.GONE);
		// Touch Effects
		activity.runOnUiThread(new Runnable() {
			public void run() {
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_0));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_1));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_2));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_3));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_4));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_5));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_6));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_7));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_8));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_9));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_dot));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_add));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_minus));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_multiply));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_divide));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_del));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_ac));
				TouchEffects.attachDimTouch(popupView.findViewById(R.id.button_ok));
			}
		});
		// The panel ends up holding only this keypad.
		calculatorPanel.removeAllViews();
		calculatorPanel.addView(popupView);
	}

	/**
	 * The button's String tag selects the action; taps on the calculatorLayout background are
	 * ignored. Whatever the branch, the display is refreshed at the end.
	 */
	public void clicked(View v, boolean doVibrate) {
		if (v.getId() == R.id.calculatorLayout) {
			return;
		}

		// Vibration needs both the argument and the debug flag; pressOk passes false.
		if (doVibrate && AppUtils.debugEnabled) {
			Vibrator vibrat = (Vibrator) activity.getApplication()
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrat.vibrate(30);
		}

		// A tag that is not a String throws ClassCastException, and a null tag fails at the first
		// contains call.
		String buttonText = (String) v.getTag();

		// Digit buttons
		if (buttonText.contains("num")) {
			// The digit is the last character of the tag, so a tag ending in 5 typed over "0"
			// yields "5", not "05".
			String digitStr = buttonText.substring(buttonText.length() - 1);
			if (currentInput.equals("0")) {
				currentInput = "";
			}
			currentInput += digitStr;
			awaitingOperand = false;
		}
		// DecimalPoint
		else if (buttonText.equals(".") && !decimalEntered) {
			currentInput += buttonText;
			awaitingOperand = false;
			decimalEntered = true;
		}
		// Operators
		else if (buttonText.contains("operator")) {
			// The first operator moves the input into leftOperand. A later operator that has fresh
			// input folds it in with the previous operator, so 2 + 3 x 4 gives (2+3)x4 = 20. When
			// awaitingOperand is still true, the new operator just replaces the old one, so "2+"
			// followed by x becomes "2x".
			if (leftOperand.equals("") && awaitingOperand == false) {
				leftOperand = currentInput;
			} else if (!leftOperand.equals("") && awaitingOperand == false) {
				if (operator.equals("+")) {
					leftOperand = MoneyUtils.addDecimal(leftOperand, currentInput);
				} else if (operator.equals("-")) {
					leftOperand = AppUtils.subtractAmounts(leftOperand, currentInput).toPlainString();
				} else if (operator.equals("x")) {
					leftOperand = MoneyUtils.multiplyDecimal(leftOperand,
							currentInput);
				} else if (operator.equals("/")) {
					leftOperand = MoneyUtils.divideToString(leftOperand, currentInput);
				}
			}
			// The operator symbol is the tag's last character.
			operator = buttonText.substring(buttonText.length() - 1);
			currentInput = "";
			awaitingOperand = true;
			decimalEntered = false;
			// For button =
			if (operator.equals("=")) {
				operator = "";
				currentInput = leftOperand;
				leftOperand = "";
				awaitingOperand = false;
				if (currentInput.contains(".")) {
					decimalEntered = true;
				}
				if (mode == 0) {
					// The result becomes the amount, and amountToMain is the result times the
					// exchange rate, e.g. 10 at rate 1.5 gives 15.
					inputState.setAmount(currentInput);
					inputState.setAmountToMain(MoneyUtils.multiplyPlain(currentInput, exchangeRate));
					// Only for type 30 records whose category code is unset or "0": the code
					// becomes amountToMain divided by the matching currency's getApiKey value (15
					// / 3 = 5), or a copy of amountToMain when the account has no brand. When the
					// account currency equals the main currency, amountToMain is replaced by that
					// quotient as well.
					if (inputState.getType() == 30
							&& (inputState.getCategoryCode() == null || inputState
									.getCategoryCode().equals("0"))) {
						// When no account name matches, the index falls back to 0, so the first
						// account's brand is used.
						int accountIndex = findAccountIndex(currencyCode);
						String accountCurrencyCode = accountList
								.getBrand(accountIndex);
						if (accountCurrencyCode != null) {
							ApiRequestParams apiRequestParams = RecordSyncDb
									.findCurrency(
											accountCurrencyCode,
											DatabaseManager.getInstance()
													.getDatabase());
							String closingRate = MoneyUtils.divideToPlain(inputState.getAmountToMain(),
									apiRequestParams.getApiKey());
							inputState.setCategoryCode(closingRate);
							if (accountCurrencyCode
									.equals(MoneyUtils
											.getCurrencyCode(DatabaseManager
													.getInstance()
													.getDatabase()))) {
								inputState.setAmountToMain(closingRate);
							}
						} else {
							inputState.setCategoryCode(inputState
									.getAmountToMain());
						}
						callback.setMainDisplay(inputState.getCategoryCode());
					}
				} else if (mode == 1) {
					// The result is stored as the category code. If the amount is empty or "0", it
					// is derived: the main amount is the code itself (no brand, or main currency)
					// or the code times the currency's getApiKey, then amount = main / rate; e.g.
					// code 4, key 2.5 and rate 2 give main 10 and amount 5.
					inputState.setCategoryCode(currentInput);
					if (inputState.getAmount() == null || inputState.getAmount().equals("0") ) {
						int accountIndex = findAccountIndex(currencyCode);
						String accountCurrencyCode = accountList
								.getBrand(accountIndex);
						String mainCurrencyAmount = "0";
						if (accountCurrencyCode != null) {
							if (accountCurrencyCode
									.equals(MoneyUtils
											.getCurrencyCode(DatabaseManager
													.getInstance()
													.getDatabase()))) {
								mainCurrencyAmount = inputState.getCategoryCode();	
							} else {
								ApiRequestParams apiRequestParams = RecordSyncDb.findCurrency(
										accountCurrencyCode,
										DatabaseManager.getInstance()
												.getDatabase()
										);
								mainCurrencyAmount = MoneyUtils.multiplyPlain(inputState.getCategoryCode(),apiRequestParams.getApiKey());
							}							
						} else {
							mainCurrencyAmount = inputState.getCategoryCode();
						}
						inputState.setAmount(MoneyUtils.divideToPlain(mainCurrencyAmount,exchangeRate));
						inputState.setAmountToMain(mainCurrencyAmount);
						callback.setBottomDisplay(inputState.getAmount());
						callback.setTopDisplay(inputState.getAmount());
						refreshPreview();
					}
					int accountIndex = findAccountIndex(currencyCode);
					String accountCurrencyCode = accountList
							.getBrand(accountIndex);
					// When the account has no brand or uses the main currency, the result is
					// itself the main amount and is previewed as "= symbol result".
					if (accountCurrencyCode == null || accountCurrencyCode
							.equals(MoneyUtils
									.getCurrencyCode(DatabaseManager
											.getInstance().getDatabase()))){
						inputState.setAmountToMain(currentInput);
						String preview = "= "
								+ MoneyUtils
										.getCurrencySymbolSpaced(DatabaseManager
												.getInstance().getDatabase())
								+ currentInput;
						callback.showPreview(preview);										
					}
				}
				popupView.setVisibility(View.GONE);
			}
		}
		// AC
		else if (buttonText.equals("ac")) {
			leftOperand = "";
			currentInput = "0";
			operator = "";
			awaitingOperand = false;
			decimalEntered = false;
		}
		// DEL
		else if (buttonText.equals("del")) {
			if (!currentInput.equals("")) {
				int length = currentInput.length();
				if (length == 1 && !operator.equals("")) {
					currentInput = "";
					awaitingOperand = true;
				} else if (length == 1) {
					currentInput = "0";
				} else {
					currentInput = currentInput.substring(0, length - 1);
				}
				decimalEntered = currentInput.contains(".");
			} else if (!operator.equals("")) {
				operator = "";
				awaitingOperand = false;
				currentInput = leftOperand;
				leftOperand = "";
				decimalEntered = currentInput.contains(".");
			} else if (!leftOperand.equals("")) {
				int length = leftOperand.length();
				if (length == 1) {
					leftOperand = "0";
				} else {
					leftOperand = leftOperand.substring(0, length - 1);
				}
				decimalEntered = leftOperand.contains(".");
			}
		}
		// Make the top display to show the leftOperand + operator +
		// currentInput
		String displayString = leftOperand + operator + currentInput;
		// Mode 0 mirrors the text to both displays and refreshes the preview; mode 1 updates only
		// the main display.
		if (mode == 0) {
			callback.setTopDisplay(displayString);
			callback.setBottomDisplay(displayString);
			refreshPreview();
		} else if (mode == 1) {
			callback.setMainDisplay(displayString);
		}
	}

	/**
	 * Allows another decimal point without changing the input.
	 */
	void clearDecimal() {
		decimalEntered = false;
	}

	/**
	 * Replaces the input and context but keeps any leftOperand and operator. If the keypad is
	 * open, it hides it and processes OK using the new values; otherwise it shows the keypad with
	 * the popup animation.
	 */
	void toggle(int mode, String amount, Record inputState,
			String exchangeRate, String currencyCode) {
		this.mode = mode;
		this.currentInput = amount;
		// amount must be non-null, since contains is called on it directly.
		this.decimalEntered = amount.contains(".");
		this.inputState = inputState;
		this.exchangeRate = exchangeRate;
		this.currencyCode = currencyCode;

		if (popupView.getVisibility() == View.VISIBLE) {
			popupView.setVisibility(View.GONE);
			pressOk();
		} else {
			popupView.startAnimation(popupAnimation);
			popupView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same setup as toggle, but it only shows the keypad, with no animation and no OK processing.
	 */
	public void showImmediately(int mode, String amount, Record inputState,
			String exchangeRate, String currencyCode) {
		this.mode = mode;
		this.currentInput = amount;
		this.decimalEntered = amount.contains(".");
		this.inputState = inputState;
		this.exchangeRate = exchangeRate;
		this.currencyCode = currencyCode;
		popupView.setVisibility(View.VISIBLE);
	}

	void setCallback(CalculatorCallback callback) {
		this.callback = callback;
	}

	/**
	 * The mode is read at tap time: mode 0 routes taps to the given listener instead of clicked,
	 * and any other mode calls clicked with vibration requested.
	 */
	void setButtonListener(final View.OnClickListener listener) {
		View.OnClickListener clickThrough = new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == 0) {
					listener.onClick(v);
				} else {
					clicked(v, true);
				}
			}
		};

		popupView.findViewById(R.id.calculatorLayout).setOnClickListener(
				clickThrough);
		popupView.findViewById(R.id.button_0).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_1).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_2).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_3).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_4).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_5).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_6).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_7).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_8).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_9).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_dot).setOnClickListener(
				clickThrough);
		popupView.findViewById(R.id.button_add)
				.setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_minus).setOnClickListener(
				clickThrough);
		popupView.findViewById(R.id.button_multiply).setOnClickListener(
				clickThrough);
		popupView.findViewById(R.id.button_divide).setOnClickListener(
				clickThrough);
		popupView.findViewById(R.id.button_del)
				.setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_ac).setOnClickListener(clickThrough);
		popupView.findViewById(R.id.button_ok).setOnClickListener(clickThrough);

	}

	boolean isShowing() {
		// isShown is true only when this view and every ancestor are visible and attached, unlike
		// the plain visibility checks used by hide and toggle.
		return popupView.isShown();
	}

	/**
	 * Processes OK only when the keypad is visible, so repeated calls act once.
	 */
	void hide() {
		if (popupView.getVisibility() == View.VISIBLE) {
			popupView.setVisibility(View.GONE);
			pressOk();
		}
	}

	/**
	 * Changes the target record and rate without touching the expression or the visibility.
	 */
	void setInputState(Record inputState, String exchangeRate) {
		this.inputState = inputState;
		this.exchangeRate = exchangeRate;
	}

	private void pressOk() {
		View btnOk = popupView.findViewById(R.id.button_ok);
		clicked(btnOk, false);
	}

	/**
	 * Matches accounts by getName and returns 0 when none matches.
	 */
	private int findAccountIndex(String currencyCode) {
		for (int i = 0; i < accountList.getSize(); i++) {
			if (accountList.getName(i).equals(currencyCode)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Shows the main-currency value of the expression. It is blank when the record already uses
	 * the main currency or when both operands are "0". Otherwise each operand is multiplied by the
	 * rate and formatted; e.g. 10 x 2 at rate 1.5 shows "= symbol 15x3".
	 */
	private void refreshPreview() {
		DatabaseManager syncManager = DatabaseManager.getInstance();
		if (inputState.getCurrencyCode().equals(
				MoneyUtils.getCurrencyCode(syncManager.getDatabase()))) {
			callback.showPreview("");
			return;
		}
		String lAmt = leftOperand.equals("") ? "" : MoneyUtils.multiplyDecimal(leftOperand,exchangeRate);
		String rAmt = MoneyUtils.multiplyDecimal(currentInput,exchangeRate);
		if (leftOperand.equals("0") && currentInput.equals("0")) {
			callback.showPreview("");
			return;
		}
		String symbol = MoneyUtils.getCurrencySymbolSpaced(syncManager.getDatabase());
		if (lAmt.equals("")) {
			callback.showPreview("= " + symbol +
					NumberFormatter.formatByDecimalSetting(syncManager.getDatabase(),rAmt));			
		} else {
			callback.showPreview("= " + symbol +
					NumberFormatter.formatByDecimalSetting(syncManager.getDatabase(),lAmt) + operator +
					NumberFormatter.formatByDecimalSetting(syncManager.getDatabase(),rAmt)
					);		
		}
	}

	/**
	 * Receives display text: the top and bottom displays in mode 0, and the main display in mode 1
	 * and for the derived code in mode 0; an empty preview string clears the preview.
	 */
	interface CalculatorCallback {

		void setTopDisplay(String text);

		void setBottomDisplay(String text);

		void setMainDisplay(String text);

		void showPreview(String text);

	}
}
