/*
 * Drives the alarm path from start to finish. OnAlarmReceiver.setAlarm schedules an alarm for each
 * message, and broadcasting an alarm's saved intent starts OnAlarmService, which posts a
 * notification under the message's id. Tapping that notification opens CallerWhatsapp, which
 * passes the text to the messaging app and marks the message sent. The other tests cover a message
 * id that is not stored, and boot rescheduling through OnBootService. Started services are only
 * recorded, so each test builds the service and calls onHandleIntent itself.
 */
package com.torrator.whatsalarm.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torrator.whatsalarm.TestData;
import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.MessageDao;
import com.torrator.whatsalarm.db.entities.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets fresh copies of these fields.
     */
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * One minute ahead, so every alarm lies in the future.
     */
    Date soon = new Date(System.currentTimeMillis() + 60000);

    @Test
    public void theAlarmNotifiesAndTheNotificationSendsTheMessage() throws Exception {
        // Without these filters, the intents sent to the messaging app would resolve to no
        // activity.
        TestData.installMessagingApp();
        Message plain = TestData.message("Buy milk", soon, null);
        Message toAna = TestData.message("Happy birthday", soon, TestData.contact("34600111222", "Ana"));
        OnAlarmReceiver.setAlarm(app, plain);
        OnAlarmReceiver.setAlarm(app, toAna);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fires each scheduled alarm by broadcasting its PendingIntent's saved intent, then idles
        // the looper so the receiver runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(OnAlarmService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(OnAlarmService.class, started).create().get().onHandleIntent(started);
        }
        // Notification ids are message ids, and the title names the contact when the message has
        // one.
        assertEquals("Send Whatsapp to Ana", shadowOf(notifications).getNotification(toAna.get_id()).extras.getString(Notification.EXTRA_TITLE));
        Notification notification = shadowOf(notifications).getNotification(plain.get_id());
        assertEquals("Send Whatsapp", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Buy milk", notification.extras.getString(Notification.EXTRA_TEXT));

        // Opens the intent that the notification's tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        CallerWhatsapp caller = Robolectric.buildActivity(CallerWhatsapp.class, tap).create().get();
        // The activity finishes right after creation, once it has passed the text on.
        assertTrue(caller.isFinishing());
        assertEquals("Buy milk", shadowOf(caller).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(DatabaseHelper.getHelper(app).getMessageDao().queryForId(plain.get_id()).isSent());
    }

    @Test
    public void anAlarmOrATapForAMissingMessageShowsNothingAndDoesNotCrash() {
        // Id 99 matches no stored message.
        Intent gone = new Intent().putExtra(Message._ID, 99);
        Robolectric.buildService(OnAlarmService.class, gone).create().get().onHandleIntent(gone);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // The activity finishes even when the message is missing.
        assertTrue(Robolectric.buildActivity(CallerWhatsapp.class, gone).create().get().isFinishing());
    }

    @Test
    public void afterARebootTheUnsentMessagesGetTheirAlarmsAgain() throws Exception {
        TestData.message("Undated", null, null);
        TestData.message("Buy milk", soon, null);
        TestData.message("Call mum", soon, null);
        Message sent = TestData.message("Happy birthday", soon, null);
        sent.setSent(true);
        MessageDao messages = DatabaseHelper.getHelper(app).getMessageDao();
        // Only the update stores the sent flag; setting it on the object alone changes nothing in
        // the database.
        messages.update(sent);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OnBootService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(OnBootService.class, started).create().get().onHandleIntent(started);

        // Only "Buy milk" and "Call mum" get alarms: the undated message and the sent one are
        // skipped.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
