/*
 * Checks that the message list shows its stored messages once the rows load, with the undated,
 * contactless message first and each message's contact name beside its text. Both rows are stored
 * before the activity is set up, and the test waits for the adapter to hold two rows before
 * reading them.
 */
package com.torrator.whatsalarm;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    @Test
    public void opensOnTheStoredMessagesInOrder() throws Exception {
        // The dated message is stored first, yet it is expected in the second row, because undated
        // messages sort ahead of dated ones.
        TestData.message("Happy birthday", new Date(), TestData.contact("34600111222", "Ana"));
        TestData.message("Buy milk", null, null);

        MessageListActivity activity = Robolectric.setupActivity(MessageListActivity.class);
        ListView list = TestData.waitForRows((ListView) activity.findViewById(android.R.id.list), 2);

        MessageDetailActivityTest.idle();
        assertEquals(2, list.getChildCount()); // both rows on screen, above the ad banner
        assertEquals("Buy milk", text(list, 0, R.id.messageContent));
        // A message with no contact shows an empty contact text.
        assertEquals("", text(list, 0, R.id.messageContact));
        assertEquals("Happy birthday", text(list, 1, R.id.messageContent));
        assertEquals("Ana", text(list, 1, R.id.messageContact));
    }

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so any
     * adapter position can be read.
     */
    static String text(ListView list, int row, int id) {
        View item = list.getAdapter().getView(row, null, list);
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
