package com.torrator.whatsalarm.alarms;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torrator.whatsalarm.R;
import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.Constants;
import com.torrator.whatsalarm.utils.MyLog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Shows the notification for a due message; tapping it starts CallerWhatsapp with the same extras.
 */
public class OnAlarmService extends IntentService {
	private static final String TAG = OnAlarmService.class.getSimpleName();
	
	public OnAlarmService() {
    	super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		MyLog.d(TAG, "onHandleIntent");
		
		// get the message id
		Integer messageId = intent.getIntExtra(Message._ID, -1);
		MyLog.d(TAG, "messageId " + messageId);
		
		// get the message object from db
		Message message = null;
		try {
			// The contact is refreshed so the title uses its current name; the foreign field alone
			// may hold only the id.
			message = DatabaseHelper.getHelper(this).getMessageDao().queryForId(messageId);
			
			// check for the contact
			Dao<Contact, String> contactDao = DatabaseHelper.getHelper(this).getContactDao();
			if (message != null && message.getContact() != null) {
				contactDao.refresh(message.getContact());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The message was deleted or could not be read: there is nothing to notify.
		if (message == null) {
			return;
		}
		
		// Prepare the the intent
		Intent intentCaller = new Intent(this, CallerWhatsapp.class);
		intentCaller.putExtras(intent.getExtras());

		// Create the PendingIntent (one per message, so notifications don't cancel each other)
		PendingIntent pendingIntent = PendingIntent.getActivity(this, messageId, intentCaller, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Notification text
		String title = "Send Whatsapp";
		if (message.getContact()!= null) {
			title = "Send Whatsapp to " + message.getContact().getName();
		}
		
		// Build the notification
		Notification noti = new NotificationCompat.Builder(this)
			.setContentTitle(title)
			.setContentText(message.getText())
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pendingIntent)
			.setDefaults(Notification.DEFAULT_ALL)
			.setAutoCancel(true)
			.build();
		
		// log event (tracker)
		EasyTracker myTracker = EasyTracker.getInstance(this);
		myTracker.send(MapBuilder.createEvent(Constants.GA_CAT_MESSAGE, Constants.GA_ACT_NOTIF, Constants.GA_LAB_MESSAGE, 0L).build());
		
		// Issue the notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The message id is the notification id, so MessageDao can cancel it by the same id on
		// delete.
		nm.notify(message.get_id(), noti);
	}
}
