/*
 * Checks the search screen that lists commented records, using the static helpers of CommentsTest.
 * A test signs in, saves records, has the other account post comments on the server, and opens one
 * record's comment screen so those comments reach the app. It then opens
 * CommentRecordWithAdActivity and reads its rows after laying the list out by hand. Typing a query
 * should narrow the rows. Each test gets a fresh StubServer and resets AppState afterwards, so no
 * data carries from one test to the next.
 */
package com.jaldavel.comment;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppState;

import static com.jaldavel.comment.CommentsTest.MAIL;
import static com.jaldavel.comment.CommentsTest.OTHER;
import static com.jaldavel.comment.CommentsTest.await;
import static com.jaldavel.comment.CommentsTest.commentAs;
import static com.jaldavel.comment.CommentsTest.comments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The commented-records search lists the records that have comments, with the latest one. */
@RunWith(RobolectricTestRunner.class)
public class CommentRecordTest {
    /**
     * Created in setUp and stopped in tearDown, so every test talks to its own server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any screen is built, because the screens reach this server as soon as
        // they open.
        server = AppState.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Runs after the server stops, so the next test's setUp starts from cleared app state.
        AppState.reset();
    }

    /** The rows the search lists. */
    private static List<String> rows(CommentRecordWithAdActivity screen) {
        // The list is never attached to a real window, so it is measured and laid out by hand at
        // an exact 1000 by 2000 size; without this it has no child rows and the list below stays
        // empty.
        RecyclerView list = screen.findViewById(R.id.activity_comment_record_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        // Only rows attached after layout are counted, so a result longer than the laid-out height
        // would be cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads as "title | comment", so the assertions can match a title and its
            // comment in one string.
            rows.add(((TextView) row.findViewById(R.id.item_comment_record_title_tv)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.item_comment_record_comment_tv)).getText());
        }
        return rows;
    }

    @Test
    public void theSearchListsTheCommentedRecordsThatMatch() throws Exception {
        // An account must be saved before the comment calls and screens below can find the owner.
        CommentsTest.signIn();
        String dinner = CommentsTest.saveRecord("Dinner with Bob");
        String lunch = CommentsTest.saveRecord("Lunch with Bob");
        // This record gets no comment, so the search is expected to leave it out, giving two rows
        // rather than three.
        CommentsTest.saveRecord("Taxi");
        commentAs(server, OTHER, MAIL, dinner, "My treat next time");
        commentAs(server, OTHER, MAIL, lunch, "Thanks for lunch");
        // The comment screen of a record brings the comments the server holds into the app.
        CommentsActivity comments = CommentsTest.open(dinner);
        // Waits until the fetched comment shows, so the server's comments are in the app before
        // the search screen opens.
        await(() -> comments(comments).size() == 1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentRecordWithAdActivity.class);
        // setup() takes the screen through create, start and resume, which starts its search.
        CommentRecordWithAdActivity screen = Robolectric.buildActivity(CommentRecordWithAdActivity.class, intent).setup().get();
        await(() -> rows(screen).size() == 2);
        // The row list is the failure message, so a miss shows every row; the expected row holds
        // the commenter's name, the latest comment text and a number in parentheses.
        assertTrue(rows(screen).toString(), rows(screen).stream().anyMatch(
                row -> row.contains("Dinner with Bob") && row.contains("bob: My treat next time (1)")));

        ((EditText) screen.findViewById(R.id.activity_comment_record_et)).setText("treat");
        // "treat" appears only in the dinner comment and in neither title, so getting one row
        // shows the filter matches comment text.
        await(() -> rows(screen).size() == 1);
        assertTrue(rows(screen).get(0).contains("Dinner with Bob"));
    }
}
