package com.torrator.whatsalarm.alarms;

import android.app.IntentService;
import android.content.Intent;

import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.MyLog;

import java.sql.SQLException;
import java.util.List;

/**
 * Re-registers alarms when the device starts, since they do not survive a reboot. Only unsent,
 * active messages with a date are scheduled.
 */
public class OnBootService extends IntentService {
	private static final String TAG = OnBootService.class.getSimpleName();
	
	public OnBootService() {
    	super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		MyLog.d(TAG, "onHandleIntent");
		
		// get the messages from db
		List<Message> messages = null;
		try {
			messages = DatabaseHelper.getHelper(this).getMessageDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The messages could not be read: there is nothing to set.
		if (messages == null) {
			return;
		}
		
		// set alarms for all active messages
		for (Message message : messages) {
			if (!message.isSent() && message.isActive() && message.getDate() != null) {
				// set the alarm for this message
				OnAlarmReceiver.setAlarm(this, message);
			}
		}
	}
}
