/*
 * Starts the goods screen against a local server that AppState starts, waits for the list to fill
 * from it, then checks the second entry's title and description as the adapter's getView builds
 * them.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.AppState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The goods screen lists what the server offers. */
@RunWith(RobolectricTestRunner.class)
public class GoodActivityTest {
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppState.reset();
    }

    @Test
    public void theGoodsScreenListsTheServersGoods() throws Exception {
        server = AppState.startServer();
        GoodActivity goods = Robolectric.buildActivity(GoodActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoodActivity.class)).setup().get();
        ListView list = (ListView) goods.findViewById(R.id.ListView);
        // The goods load asynchronously. The test idles the looper and sleeps 10 ms per round, for
        // at most 500 rounds, stopping as soon as any row appears.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so its text views hold only the
        // second item's data.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Travel wallet", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("Holds cards, cash and receipts in three currencies",
                ((TextView) second.findViewById(R.id.description)).getText().toString());
    }
}
