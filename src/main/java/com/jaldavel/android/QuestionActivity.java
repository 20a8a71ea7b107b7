/*
 * Shows the answer to one help question, chosen by the index passed as an intent extra. The same
 * index picks the title from the q_n_a array, and the answer strings a1 to a5 match indexes 0 to
 * 4. It then loads a banner.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.jaldavel.ad.BaseAdActivity;

public class QuestionActivity extends BaseAdActivity {
    public static String EXTRA_QUESTION_NO = "QUESTION_NO_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		showAnswer();
		loadBanner();
	}
	
	void showAnswer(){
		Intent intent = getIntent();
		// With no extra the index defaults to 0, the first question.
		int no  = intent.getIntExtra(EXTRA_QUESTION_NO, 0);
		ActionBar ab = getSupportActionBar();
		if (ab != null){
			// The index must lie within the q_n_a array, or reading the title throws.
			String title = getResources().getStringArray(R.array.q_n_a)[no];
			ab.setTitle(title);
			ab.setIcon(R.drawable.help_blue);
		}
		
		TextView answer = (TextView) findViewById(R.id.activity_question_answer_tv);
		// An index above 4 leaves the answer text as the layout defines it.
		switch (no) {
		case 0:
			answer.setText(R.string.a1);
			break;
		case 1:
			answer.setText(R.string.a2);
			break;
		case 2:
			answer.setText(R.string.a3);
			break;
		case 3:
			answer.setText(R.string.a4);
			break;
		case 4:
			answer.setText(R.string.a5);
			break;

		default:
			break;
		}
	}
	
}
