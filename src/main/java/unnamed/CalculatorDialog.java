/*
 * Shows a keypad dialog that edits a decimal amount with one pending arithmetic operation,
 * evaluated strictly left to right, and hands the result to an InputCallback. Each constructor
 * calls setup to inflate the keypad and wire every button to clicked, then seeds the display
 * through setValue or setValueWithColor, then shows the dialog; setup must come first because it
 * finds the display view. clicked reads the pressed button's tag, updates leftOperand, operator,
 * input, afterOperator and hasDecimal, and redraws the display as leftOperand, operator and input
 * joined together. The "=" key reports the value through onOK and dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavel.android.R;

import java.math.BigDecimal;

public class CalculatorDialog extends Dialog{
	Context context=null;
	AppUtils.InputCallback listener = null;	
	View keyboardView=null;
	private TextView display;
	public CalculatorDialog (Context c,String amount,int color, AppUtils.InputCallback listener){
		super(c,android.R.style.Theme_Translucent_NoTitleBar);
		this.setup(c,listener);
		this.setValueWithColor(amount,color);
		showDialog();
	}
	public CalculatorDialog (Context c,String amount, AppUtils.InputCallback listener){
		super(c,android.R.style.Theme_Translucent_NoTitleBar);
		this.setup(c,listener);
		this.setValue(amount);
		showDialog();
	}
	void setup(Context c, AppUtils.InputCallback listener){
		this.listener = listener;	
		this.context=c;
		Window w=this.getWindow();
		w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		w.setGravity(Gravity.CENTER);
		this.setCanceledOnTouchOutside(true);
		LayoutInflater lf=LayoutInflater.from(c);
		keyboardView=lf.inflate(R.layout.keyboard_dialog, null);
		// The keyboard layout resource is chosen by AppUtils and inserted at index 0, ahead of any
		// children the keyboard container already has in keyboard_dialog.
		int kbid=AppUtils.getKeyboardLayout(context);
		((LinearLayout)keyboardView.findViewById(R.id.keyboard)).addView(lf.inflate(kbid, null),0);
		
		display=(TextView)keyboardView.findViewById(R.id.sum);
		// Color 0 is fully transparent, so the translucent dialog theme shows behind the keypad.
		keyboardView.findViewById(R.id.calculatorLayout).setBackgroundColor(0);		
		
		// One listener serves every button; clicked tells the keys apart by their view tags, not
		// by their ids.
		View.OnClickListener clickListener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clicked(v);				
			}

			public void onCancel() {
			}};
		keyboardView.findViewById(R.id.button_ac).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_del).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_ok).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_1).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_2).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_3).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_4).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_5).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_6).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_7).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_8).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_9).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_0).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_add).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_minus).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_multiply).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_divide).setOnClickListener(clickListener);
		keyboardView.findViewById(R.id.button_dot).setOnClickListener(clickListener);
	}
	void setValue(String value){
		setValueWithColor(value,0);
	}
	void setValueWithColor(String value,int color){
		display.setText(MoneyUtils.normalizeDecimal(value));
		// A color of 0 means keep the layout's text color, which is why setValue passes 0.
		if(color!=0) display.setTextColor(color);
		this.input=MoneyUtils.normalizeDecimal(value);
		// hasDecimal must match the seeded value so the dot key cannot add a second point; seeding
		// "12.5" blocks ".".
		hasDecimal=this.input.contains(".");
	}
	public void showDialog(){
		this.setContentView(keyboardView);
		show();
	}
	private String token="";
	private String leftOperand="";
	private String input="0";
	private String operator="";
	boolean afterOperator=false;
	boolean hasDecimal=false;
	public void clicked(View v){
		Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Haptic feedback fires only when AppUtils.debugEnabled is set.
		if(AppUtils.debugEnabled)mVibrator.vibrate(30);
		token=(String) v.getTag();			
		// Digit tags contain "num" and end in the digit, and only that last character is appended.
		// A lone "0" is replaced first, so "0" followed by 7 gives "7", not "07".
		if(token.contains("num")){
			token=token.substring(token.length()-1);
			if(input.equals("0")) input="";
			input+=token;
			afterOperator=false;
		}else if(token.equals(".") && !hasDecimal){			
			input+=token;
			afterOperator=false;
			hasDecimal=true;
		}else if (token.contains("operator")){
				// Operator tags end in the operator character, "=" included. With no stored
				// operand the input is stored. Otherwise the pending operator is applied to
				// leftOperand and input, so 2 + 3 x 4 = gives 20, not 14. A second operator
				// pressed right after another only replaces it, because afterOperator skips the
				// calculation.
				if(leftOperand.equals("")&& !afterOperator){
					//store the first operand
					leftOperand=input;
				}
				else if(!leftOperand.equals("")&& !afterOperator){
					//calculate left operand
					if(operator.equals("+")){
						leftOperand=MoneyUtils.addDecimal(leftOperand, input);
					}else if(operator.equals("-")){
						BigDecimal amount = AppUtils.subtractAmounts(leftOperand,input);
						if(amount.signum()==-1){
						}
						leftOperand=amount.toPlainString();
					}else if(operator.equals("x")){
						leftOperand=MoneyUtils.multiplyDecimal(leftOperand,input);
					}else if(operator.equals("/")){
						leftOperand=MoneyUtils.divideFormatted(leftOperand, input);
					}
				}
				operator=token.substring(token.length()-1);	
				input="";
				afterOperator=true;	
				hasDecimal=false;
				// On "=" the result moves into input so the display shows it alone. Pressing "="
				// with nothing stored returns the current input unchanged, since the branch above
				// has just stored it as leftOperand.
				if(operator.equals("=")){
					operator="";
					input=leftOperand;
					leftOperand="";
					afterOperator=false;
					if(input.contains(".")) hasDecimal=true;					
					if(listener!=null) listener.onOK(input);
					this.dismiss();
				}
		}else if(token.equals("ac")){
			leftOperand="";
			input="0";
			operator="";
			afterOperator=false;
			hasDecimal=false;
		}else if(token.equals("del")){
			// Backspace removes from the rightmost part shown: first the input digits, else the
			// operator (moving leftOperand back into input), else leftOperand itself. Deleting the
			// last input digit after an operator leaves input empty and sets afterOperator, so the
			// next operator key only replaces the operator.
			if(!input.equals("")){ 
				//current is in input field
				int length=input.length();
				if(length==1 && !operator.equals("")){ input =""; afterOperator=true; }
				else if(length==1) input="0";
				else input=input.substring(0,length-1);
				hasDecimal=(input.contains("."))? true:false;
			}else if(!operator.equals("")){
				//user backspace on operator position
				operator="";
				afterOperator=false;
				input=leftOperand;
				leftOperand="";
				hasDecimal=(!input.contains("."))?false:true;
			}else if(!leftOperand.equals("")){
				//user backspace on leftOperand
				int length=leftOperand.length();
				if(length==1) leftOperand="0";
				else leftOperand=leftOperand.substring(0,length-1);
				hasDecimal=(!leftOperand.contains("."))?false:true;
			}
		}
		display.setText(leftOperand+operator+input);
	}
}
