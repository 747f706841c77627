/*
 * ORMLite DAO for messages that also cancels a message's notification and pending alarm whenever
 * its row is deleted. Every delete overload funnels into deleteById, so the cleanup runs on every
 * path. setContext must be called before any delete, because the context is needed for the system
 * services.
 */
package com.torrator.whatsalarm.db;

import android.app.NotificationManager;
import android.content.Context;

import com.torrator.whatsalarm.alarms.OnAlarmReceiver;
import com.torrator.whatsalarm.db.entities.Message;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;

public class MessageDao extends BaseDaoImpl<Message, Integer> {
	private Context context;
	
	public MessageDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Message.class);
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public int delete(Message message) throws SQLException {
		return deleteById(message.get_id());
	}

	@Override
	public int deleteById(Integer id) throws SQLException {
		// cancel notification
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the message id, the same id OnAlarmService uses when it posts the
		// notification.
		nm.cancel(id);
		
		// cancel alarm
		OnAlarmReceiver.cancelAlarm(context, id);
		
		return super.deleteById(id);
	}
	
	@Override
	public int delete(Collection<Message> datas) throws SQLException {
		// Adds up the rows removed by each per-message delete; an empty collection returns 0.
		int rowsUpdated = 0;
		for (Message message : datas) {
			rowsUpdated += delete(message);
		}
		return rowsUpdated;
	}
	
	@Override
	public int deleteIds(Collection<Integer> ids) throws SQLException {
		int rowsUpdated = 0;
		for (Integer id : ids) {
			rowsUpdated += deleteById(id);
		}
		return rowsUpdated;
	}

}
