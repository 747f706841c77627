/*
 * Runs the message list with the large screen qualifier, where the detail pane sits beside the
 * list and the add action is hidden. Clicking a row loads it into the pane, and the pane keeps its
 * content across recreation. Saving from the pane's menu empties the pane and reloads the list.
 * The tests wait through TestData polling, since the reload finishes after the save call returns.
 */
package com.torrator.whatsalarm;

import static com.torrator.whatsalarm.MessageDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.torrator.whatsalarm.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TwoPaneTest {

    @Test
    public void aRowShowsBesideTheListAndASaveReloadsTheListAndEmptiesThePane() throws Exception {
        TestData.message("Buy milk", null, null);
        TestData.message("Call mum", null, null);
        ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class).setup();
        ListView list = rows(controller.get(), 2);
        assertFalse(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.menu_add_message).isVisible());
        assertEquals("", text(controller.get(), R.id.messageText));

        // Row 1 is "Call mum", because undated, contactless rows sort by text.
        list.performItemClick(null, 1, 0);
        assertEquals("Call mum", text(controller.get(), R.id.messageText));
        assertTrue(list.isItemChecked(1));
        // Recreation must keep both the checked row and the pane's content. The list is fetched
        // again because the old view belonged to the destroyed activity.
        controller.recreate();
        list = rows(controller.get(), 2);
        assertEquals("Call mum", text(controller.get(), R.id.messageText));

        ((EditText) controller.get().findViewById(R.id.messageText)).setText("Call dad");
        // Saves the edited text of the message shown in the pane.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_save_message);
        // Kept in a local variable so the lambda below can capture it.
        MessageListActivity activity = controller.get();
        // An empty pane is the sign that the save has finished.
        TestData.waitUntil(() -> "".equals(text(activity, R.id.messageText)));
        assertEquals("", text(activity, R.id.messageText));
        // "Call dad" still sorts after "Buy milk", so it stays at row 1. The count of two below
        // shows the edit updated the row instead of adding a new one.
        assertEquals("Call dad", MessageListActivityTest.text(list, 1, R.id.messageContent));
        assertEquals(2, DatabaseHelper.getHelper(controller.get()).getMessageDao().countOf());
    }

    @Test
    public void theEmptiedPaneDropsTheDateOfTheMessageShownBefore() throws Exception {
        // Month 0 is January.
        TestData.message("Happy birthday", new GregorianCalendar(2030, 0, 15).getTime(), null);
        TestData.message("Buy milk", null, null);
        MessageListActivity activity = Robolectric.setupActivity(MessageListActivity.class);
        ListView list = rows(activity, 2);
        list.performItemClick(null, 1, 0);
        // Showing the undated message right after the dated one must reset the date field to its
        // prompt text.
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.write_date), text(activity, R.id.messageDateTime));

        // Reopens the dated message and saves it unchanged, which empties the pane. Text typed
        // into the empty pane then becomes a new, third message, and its date must be null instead
        // of the date shown before.
        list.performItemClick(null, 1, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_save_message);
        TestData.waitUntil(() -> "".equals(text(activity, R.id.messageText)));
        ((EditText) activity.findViewById(R.id.messageText)).setText("New");
        shadowOf(activity).clickMenuItem(R.id.menu_save_message);
        rows(activity, 3);
        assertNull(DatabaseHelper.getHelper(activity).getMessageDao().queryForEq("text", "New").get(0).getDate());
    }

    static ListView rows(MessageListActivity activity, int count) throws InterruptedException {
        return TestData.waitForRows((ListView) activity.findViewById(android.R.id.list), count);
    }
}
