/*
 * Robolectric tests of the message detail screen: opening it from the list, the date then time
 * pickers, keeping state across recreation, saving with and without an alarm, and deleting after a
 * confirmation. The static helpers at the end are shared with ContactAndSendTest. open builds and
 * sets up the activity, idle drains the main looper, pickDate and pickTime drive the newest
 * dialog, and format builds the text the date field is expected to show.
 */
package com.torrator.whatsalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrator.whatsalarm.alarms.OnAlarmReceiver;
import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {

    @Test
    public void addOpensAnEmptyDetailAndUpGoesBack() throws Exception {
        MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_add_message);
        // The add item starts the detail activity with no message, so every field opens empty.
        MessageDetailActivity detail = open(shadowOf(list).getNextStartedActivity()).get();

        assertEquals("", text(detail, R.id.messageText));
        // When no date is set, the date field shows the write_date prompt.
        assertEquals(detail.getString(R.string.write_date), text(detail, R.id.messageDateTime));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.selectContactLayout).getVisibility());

        // Up (NavUtils) goes to the parent that the manifest gives
        assertEquals(MessageListActivity.class.getName(), NavUtils.getParentActivityIntent(detail).getComponent().getClassName());
    }

    @Test
    public void datePickerThenTimePickerSetTheDateAndClearingResetsIt() throws Exception {
        MessageDetailActivity detail = open(null).get();
        // Months count from 0, so (2030, 0, 15) is January 15, 2030.
        pickDate(detail, 2030, 0, 15);
        // Confirming the date opens the time picker, which pickTime finds as the latest dialog.
        pickTime(14, 5);
        // The expected text is the short time, a space, then the default date format.
        assertEquals(format(new GregorianCalendar(2030, 0, 15, 14, 5)), text(detail, R.id.messageDateTime));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.deleteDateTime).getVisibility());

        // cancelling the time picker keeps the date shown
        pickDate(detail, 2031, 1, 1);
        // Cancelling the time picker after choosing a new date leaves the previous date and time
        // on screen, so a date change applies only once a time is chosen.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(format(new GregorianCalendar(2030, 0, 15, 14, 5)), text(detail, R.id.messageDateTime));

        // The clear button puts the write_date prompt back.
        detail.findViewById(R.id.deleteDateTime).performClick();
        assertEquals(detail.getString(R.string.write_date), text(detail, R.id.messageDateTime));
    }

    @Test
    public void anOpenPickerAndTheTextSurviveRecreation() throws Exception {
        ActivityController<MessageDetailActivity> controller = open(null);
        ((EditText) controller.get().findViewById(R.id.messageText)).setText("Call mum");
        // Opens the date picker before recreation, so the dialog has to come back with the new
        // activity.
        controller.get().findViewById(R.id.messageDateTime).performClick();
        idle();

        // recreate destroys the activity and builds it again from its saved state.
        controller.recreate();
        idle();
        MessageDetailActivity detail = controller.get();
        assertEquals("Call mum", text(detail, R.id.messageText));
        // The restored date picker must still lead to the time picker and update the new activity
        // instance.
        DatePickerDialog date = (DatePickerDialog) latest();
        date.getDatePicker().updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pickTime(9, 30);
        assertEquals(format(new GregorianCalendar(2030, 0, 15, 9, 30)), text(detail, R.id.messageDateTime));
    }

    @Test
    public void saveStoresTheMessageSetsItsAlarmAndReturnsToTheList() throws Exception {
        MessageDetailActivity detail = open(null).get();
        ((EditText) detail.findViewById(R.id.messageText)).setText("Happy birthday");
        pickDate(detail, 2030, 0, 15);
        pickTime(14, 5);
        shadowOf(detail).clickMenuItem(R.id.menu_save_message);

        List<Message> stored = DatabaseHelper.getHelper(detail).getMessageDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals("Happy birthday", stored.get(0).getText());
        assertFalse(stored.get(0).isSent());
        // The alarm must be RTC_WAKEUP, so it wakes the device at the chosen wall-clock time.
        ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Both times are divided by 60000 ms and compared by whole minute, so seconds or
        // milliseconds in the trigger time don't matter.
        assertEquals(new GregorianCalendar(2030, 0, 15, 14, 5).getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OnAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The alarm intent carries the stored message id as an int extra under Message._ID. The
        // default of -1 makes a missing extra fail the check.
        assertEquals((int) stored.get(0).get_id(), fired.getIntExtra(Message._ID, -1));

        // A fresh list activity loads its rows from the database, and waitForRows waits until the
        // loader has delivered one row.
        ListView rows = (ListView) Robolectric.setupActivity(MessageListActivity.class).findViewById(android.R.id.list);
        assertEquals("Happy birthday", MessageListActivityTest.text(TestData.waitForRows(rows, 1), 0, R.id.messageContent));
    }

    @Test
    public void saveRefusesEmptyTextAndSetsNoAlarmWithoutDate() throws Exception {
        MessageDetailActivity detail = open(null).get();
        // With empty text, saving shows no_text, stores nothing and leaves the screen open.
        shadowOf(detail).clickMenuItem(R.id.menu_save_message);
        assertEquals(detail.getString(R.string.no_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DatabaseHelper.getHelper(detail).getMessageDao().countOf());
        assertNull(shadowOf(detail).getNextStartedActivity());

        ((EditText) detail.findViewById(R.id.messageText)).setText("Buy milk");
        // Text without a date is stored, but no alarm is set.
        shadowOf(detail).clickMenuItem(R.id.menu_save_message);
        assertEquals(1, DatabaseHelper.getHelper(detail).getMessageDao().countOf());
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
    }

    @Test
    public void clearingTheDateOfAStoredMessageCancelsItsAlarm() throws Exception {
        // The date is one hour (3600000 ms) ahead, so the alarm set below lies in the future.
        Message message = TestData.message("Buy milk", new Date(System.currentTimeMillis() + 3600000), null);
        Context app = RuntimeEnvironment.getApplication();
        // Sets the alarm before opening the screen, so there is one to cancel.
        OnAlarmReceiver.setAlarm(app, message);
        MessageDetailActivity detail = open(new Intent(app, MessageDetailActivity.class).putExtra("message", message)).get();
        detail.findViewById(R.id.deleteDateTime).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_save_message);
        // Clearing the date and saving must leave no alarm scheduled.
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
    }

    @Test
    public void aRowOpensItsMessageAndASaveUpdatesThatRow() throws Exception {
        // The message is stored before the list opens, so it is the list's only row.
        TestData.message("Happy birthday", new GregorianCalendar(2030, 0, 15, 14, 5).getTime(), TestData.contact("34600111222", "Ana"));
        MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
        ListView rows = TestData.waitForRows((ListView) list.findViewById(android.R.id.list), 1);
        // Clicking row 0 starts the detail activity with that message, and the test opens it from
        // the started intent.
        rows.performItemClick(null, 0, 0);
        MessageDetailActivity detail = open(shadowOf(list).getNextStartedActivity()).get();

        assertEquals("Happy birthday", text(detail, R.id.messageText));
        assertEquals(format(new GregorianCalendar(2030, 0, 15, 14, 5)), text(detail, R.id.messageDateTime));
        assertEquals("Ana", text(detail, R.id.messageContact));

        ((EditText) detail.findViewById(R.id.messageText)).setText("Happy birthday, Ana");
        // Saving an opened message updates its row, so there is still one row.
        shadowOf(detail).clickMenuItem(R.id.menu_save_message);
        List<Message> stored = DatabaseHelper.getHelper(detail).getMessageDao().queryForAll();
        assertEquals(1, stored.size());
        assertEquals("Happy birthday, Ana", stored.get(0).getText());
    }

    @Test
    public void deleteAsksThenRemovesTheMessageItsAlarmAndNotification() throws Exception {
        Message message = TestData.message("Happy birthday", new Date(System.currentTimeMillis() + 3600000), null);
        Context app = RuntimeEnvironment.getApplication();
        OnAlarmReceiver.setAlarm(app, message);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification uses the message id as its id, which lets the delete cancel it.
        notifications.notify(message.get_id(), new android.app.Notification());
        MessageDetailActivity detail = open(new Intent(app, MessageDetailActivity.class).putExtra("message", message)).get();

        shadowOf(detail).clickMenuItem(R.id.menu_delete_message);
        idle();
        AlertDialog ask = (AlertDialog) latest();
        // The question is the plural string for a quantity of one.
        assertEquals(detail.getResources().getQuantityString(R.plurals.dialog_delete_message, 1), shadowOf(ask).getMessage().toString());
        // Answering no closes the dialog and keeps the message.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, DatabaseHelper.getHelper(detail).getMessageDao().countOf());

        shadowOf(detail).clickMenuItem(R.id.menu_delete_message);
        idle();
        // Answering yes deletes the message. The DAO's delete also cancels the alarm and the
        // notification, as the last checks require.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DatabaseHelper.getHelper(detail).getMessageDao().countOf());
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * A null intent gives the activity a default intent. setup runs the activity through create,
     * start and resume.
     */
    static ActivityController<MessageDetailActivity> open(Intent intent) {
        return Robolectric.buildActivity(MessageDetailActivity.class, intent).setup();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * DatePickerDialog and TimePickerDialog are both AlertDialogs, so one cast covers every dialog
     * these tests press.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as the fragment transactions that show
        // dialogs and results delivered by a posted call. Without it, the latest dialog could
        // still be the old one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the date picker from the date field, sets the date on its DatePicker and presses OK.
     * This leaves the time picker showing for pickTime.
     */
    static void pickDate(android.app.Activity detail, int year, int month, int day) {
        detail.findViewById(R.id.messageDateTime).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) latest();
        date.getDatePicker().updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Must follow pickDate, because it works on whichever dialog is the latest.
     */
    static void pickTime(int hour, int minute) {
        TimePickerDialog time = (TimePickerDialog) latest();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String format(GregorianCalendar date) {
        // Builds the text the screen should show: the short time, a space, then the default-style
        // date.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date.getTime()) + " " + DateFormat.getDateInstance().format(date.getTime());
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }
}
