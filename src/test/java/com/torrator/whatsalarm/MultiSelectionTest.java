/*
 * Exercises the message list's multi-choice mode. A long press starts it, later item clicks toggle
 * rows, the context bar title shows the checked count, and the bar's action deletes the checked
 * rows after a confirmation dialog. Each test stores messages, opens the list through listOf and
 * waits for the rows. The context bar and its button are found by type by walking the window's
 * view tree.
 */
package com.torrator.whatsalarm;

import static com.torrator.whatsalarm.MessageDetailActivityTest.idle;
import static com.torrator.whatsalarm.MessageDetailActivityTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrator.whatsalarm.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectionTest {

    @Test
    public void longPressChecksRowsAndDeleteRemovesThem() throws Exception {
        ListView list = listOf("a", "b", "c");
        MessageListActivity activity = (MessageListActivity) list.getContext();
        // Calls the long-click listener directly with a null view and id 0, so only the position
        // reaches it.
        longPress(list, 0);
        // Adds position 1 to the selection, which makes the title "2".
        list.performItemClick(null, 1, 0);
        assertEquals("2", contextBar(activity).getTitle().toString());

        // The first ActionMenuItemView found in the bar is the one clicked as delete.
        find(contextBar(activity), ActionMenuItemView.class).performClick();
        idle();
        // The dialog text comes from the plural resource with quantity 2 and format argument 2.
        assertEquals(activity.getResources().getQuantityString(R.plurals.dialog_delete_message, 2, 2),
                shadowOf(latest()).getMessage().toString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After "a" and "b" are deleted, the only stored row left is "c".
        assertEquals("c", DatabaseHelper.getHelper(activity).getMessageDao().queryForAll().get(0).getText());
        // The list reloads after the delete, so the test waits for the single remaining row.
        assertEquals(1, TestData.waitForRows(list, 1).getAdapter().getCount());
    }

    @Test
    public void whileTheModeIsOnClicksToggleRowsAndTheLastUncheckEndsIt() throws Exception {
        ListView list = listOf("a", "b");
        MessageListActivity activity = (MessageListActivity) list.getContext();
        longPress(list, 0);
        list.performItemClick(null, 1, 0);
        assertEquals(2, list.getCheckedItemCount());
        // A second click on position 1 unchecks it, leaving a count of 1. No detail activity
        // starts, because in this mode a click toggles the row instead of opening it.
        list.performItemClick(null, 1, 0);
        assertEquals("1", contextBar(activity).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Unchecking the last checked row ends the mode, so the following click opens the detail
        // activity and passes the message in the "message" extra.
        list.performItemClick(null, 0, 0);
        assertEquals(0, list.getCheckedItemCount());
        list.performItemClick(null, 1, 0);
        assertNotNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra("message"));
    }

    /**
     * Stores each text as an undated, contactless message, so the rows sort by text; for example
     * "a", "b", "c" sit at positions 0, 1 and 2.
     */
    static ListView listOf(String... texts) throws Exception {
        for (String text : texts) {
            TestData.message(text, null, null);
        }
        MessageListActivity activity = Robolectric.setupActivity(MessageListActivity.class);
        return TestData.waitForRows((ListView) activity.findViewById(android.R.id.list), texts.length);
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    static ActionBarContextView contextBar(MessageListActivity activity) {
        return find(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its children in index order, otherwise null. The instanceof check in the loop condition
     * stops the loop at once for a view that is not a ViewGroup.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
