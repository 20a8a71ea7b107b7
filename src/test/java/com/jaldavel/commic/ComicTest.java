/*
 * Tests the comic screens against books published on the server over HTTP. publish posts a book
 * form and pulls the new id out of the JSON reply. rows lays a list out by hand and reads one text
 * view per row, and waitForRows pumps the main looper until enough rows appear. Each screen is
 * built from the intent the screen before it started, captured through Robolectric shadows, so the
 * tests run list to sections to book as a user would.
 */
package com.jaldavel.commic;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import unnamed.AppState;
import unnamed.ComicBook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The comic reader, each screen started by its intent, reading the stand-in comic server. */
@RunWith(RobolectricTestRunner.class)
public class ComicTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppState.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppState.reset();
    }

    /** Publishes a book on the stand-in server and answers its id. */
    private String publish(String form) throws Exception {
        // The form is sent as a POST body, because setDoOutput(true) turns the request into a
        // POST.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/v1/comics/publish").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails here, before the reply is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The whole-string pattern keeps only the captured "id" value; for example
            // {"id":"c1","pages":5} becomes c1. The body comes back unchanged if there is no id,
            // and '.' does not match line breaks, so the reply must be on one line.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        }
    }

    /** The texts of one view in each row the list shows. */
    private static List<String> rows(Activity screen, int listId, int textId) {
        // Measured and laid out by hand, because a list that was never drawn has no child rows to
        // read.
        RecyclerView list = screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /**
     * Stops as soon as the list shows count rows, or after about 15 s, and returns what is shown
     * without asserting, so the caller's assertEquals reports the actual rows.
     */
    private static List<String> waitForRows(Activity screen, int listId, int textId, int count) throws Exception {
        for (int i = 0; i < 1500 && rows(screen, listId, textId).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return rows(screen, listId, textId);
    }

    private ComicSectionsActivity openSections(String id) throws Exception {
        // The book is built here with the published id, so the screen loads its sections by that
        // id; the name and intro set here are the ones the screen shows.
        Intent intent = new Intent().putExtra("EXTRA_COMIC_BOOK", new ComicBook(id, "Dog days", "Two dogs.", null, 3, false));
        ComicSectionsActivity screen = Robolectric.buildActivity(ComicSectionsActivity.class, intent).setup().get();
        // Waits for the three sections published with sections=3,2,4.
        waitForRows(screen, R.id.activity_comic_section_rv, R.id.item_comic_session_tv, 3);
        return screen;
    }

    @Test
    public void theListShowsThePublishedBooksAndATapOpensSectionsOrTheBook() throws Exception {
        publish("name=Cat+days&pages=5");
        // The first book has no sections and the second has three sections of 3, 2 and 4 pages;
        // the list shows them in publish order.
        publish("name=Dog+days&pages=9&sections=3,2,4");

        ComicListActivity screen = Robolectric.buildActivity(ComicListActivity.class, new Intent()).setup().get();
        assertEquals(Arrays.asList("Cat days", "Dog days"),
                waitForRows(screen, R.id.activity_comic_list_rv, R.id.item_comic_book_tv, 2));

        // A book in sections opens its section list; a book without sections opens the reader.
        RecyclerView list = screen.findViewById(R.id.activity_comic_list_rv);
        // Row 1 is the sectioned book, which should open its section list and pass the book along
        // in EXTRA_COMIC_BOOK.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ComicSectionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Dog days", ((ComicBook) next.getSerializableExtra("EXTRA_COMIC_BOOK")).getName());
        // Row 0 is the book with no sections, which goes straight to the reader.
        list.getChildAt(0).performClick();
        assertEquals(ComicBookWithAdActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSectionsScreenListsTheBooksSectionsInTheChosenOrder() throws Exception {
        String id = publish("name=Dog+days&pages=9&sections=3,2,4");

        ComicSectionsActivity screen = openSections(id);
        assertEquals("Dog days", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Two dogs.", ((TextView) screen.findViewById(R.id.activity_comic_sections_intro_tv)).getText().toString());
        // Sections start in ascending order, one numbered label for each value in sections=3,2,4.
        assertEquals(Arrays.asList("第1回", "第2回", "第3回"),
                rows(screen, R.id.activity_comic_section_rv, R.id.item_comic_session_tv));

        // The order button reverses the list, so the same three labels come back in descending
        // order.
        screen.findViewById(R.id.activity_comic_sections_order_btn).performClick();
        assertEquals(Arrays.asList("第3回", "第2回", "第1回"),
                waitForRows(screen, R.id.activity_comic_section_rv, R.id.item_comic_session_tv, 3));
    }

    @Test
    public void theBookShowsThePagesOfTheChosenSectionAndGoesOnToTheNext() throws Exception {
        String id = publish("name=Dog+days&pages=9&sections=3,2,4");
        ComicSectionsActivity sections = openSections(id);
        ((RecyclerView) sections.findViewById(R.id.activity_comic_section_rv)).getChildAt(1).performClick();
        Intent intent = shadowOf(sections).getNextStartedActivity();
        // The default of -1 makes a missing extra fail the assertion, rather than pass as 0.
        assertEquals(2, intent.getIntExtra("EXTRA_SECTION_NUMBER", -1));

        ComicBookWithAdActivity book = Robolectric.buildActivity(ComicBookWithAdActivity.class, intent).setup().get();
        TextView total = book.findViewById(R.id.activity_comic_book_total_page_tv);
        // The page total is filled in only after the pages load, so an empty text means not loaded
        // yet.
        for (int i = 0; i < 1500 && total.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Section 2 has 2 pages, the second value in sections=3,2,4, so both the total and the
        // section view show 2.
        assertEquals("2", total.getText().toString());
        assertEquals("2", ((TextView) book.findViewById(R.id.activity_comic_book_section_tv)).getText().toString());
        RecyclerView pages = book.findViewById(R.id.activity_comic_book_rv);
        assertEquals(2, pages.getAdapter().getItemCount());

        // Next goes to section 3, which has 4 pages, so the total changes from 2 to 4.
        book.findViewById(R.id.activity_comic_book_next_iv).performClick();
        // contentEquals compares against the CharSequence that getText returns, so no toString
        // call is needed.
        for (int i = 0; i < 1500 && !"4".contentEquals(total.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("4", total.getText().toString());
        assertEquals("3", ((TextView) book.findViewById(R.id.activity_comic_book_section_tv)).getText().toString());
    }
}
