/*
 * Schedules, cancels and receives one-shot wake-up alarms, one per message. setAlarm registers a
 * broadcast at the message's date; when it fires, onReceive forwards the alarm's extras, which
 * carry the message id, to OnAlarmService. cancelAlarm rebuilds a matching PendingIntent so
 * AlarmManager can find and drop the pending alarm.
 */
package com.torrator.whatsalarm.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.MyLog;

public class OnAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = OnAlarmReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "onReceive");
		
		// Start the Intent Service to display the notification
		Intent intentService = new Intent(context, OnAlarmService.class);
		// Copies the message id extra that getPendingIntent stored, so the service can load the
		// message.
		intentService.putExtras(intent.getExtras());
		context.startService(intentService);
	}
	
	/**
	 * The message date must be set; RTC_WAKEUP fires at that wall-clock time even if the device is
	 * asleep.
	 */
	public static void setAlarm(Context context, Message message) {
		MyLog.d(TAG, "setAlarm");
		
		// Get the Alarm Manager service
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Set the alarm
		am.set(AlarmManager.RTC_WAKEUP, message.getDate().getTime(), getPendingIntent(context, message.get_id()));
	}
	
	public static void cancelAlarm(Context context, int messageId) {
		MyLog.d(TAG, "cancelAlarm");
		
		// Get the Alarm Manager service
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Cancel the alarm
		am.cancel(getPendingIntent(context, messageId));
	}
	
	/**
	 * The message id is the request code because extras are not part of PendingIntent matching;
	 * without it, different messages would share one PendingIntent.
	 */
	private static PendingIntent getPendingIntent(Context context, int messageId) {
		// Prepare the PendingIntent
		Intent intent = new Intent(context, OnAlarmReceiver.class);
		intent.putExtra(Message._ID, messageId);
		
		// Create the PendingIntent
		return PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_ONE_SHOT);
	}
}
