/*
 * Starts the question screen with a question number in its intent and checks that both the action
 * bar title and the answer text come from the resources for that number.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppState;

import static org.junit.Assert.assertEquals;

/** The help-answer screen, started by its intent, shows the asked question and its answer. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    @Test
    public void theScreenShowsTheQuestionItIsGiven() {
        Intent intent = new Intent().putExtra(QuestionActivity.EXTRA_QUESTION_NO, 2);
        QuestionActivity screen = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();

        // Question 2 is the array's third entry yet pairs with a3, so the question numbers count
        // from 0 while the answer strings count from 1.
        assertEquals(screen.getResources().getStringArray(R.array.q_n_a)[2], screen.getSupportActionBar().getTitle().toString());
        assertEquals(screen.getString(R.string.a3),
                ((TextView) screen.findViewById(R.id.activity_question_answer_tv)).getText().toString());
    }
}
