package com.torrator.whatsalarm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database of contacts and messages, one helper shared by the whole application.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "whatsalarm.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper helper;

	private final Context context;
	private MessageDao messageDao;
	private Dao<Contact, String> contactDao;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/** The helper of the context's application, made on first use. */
	public static synchronized DatabaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (helper == null || helper.context != appContext) {
			helper = new DatabaseHelper(appContext);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Contact.class);
			TableUtils.createTable(connectionSource, Message.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// There is only the first version of the schema.
	}

	/** The message DAO, with the context its deletes use to cancel alarms and notifications. */
	public synchronized MessageDao getMessageDao() throws SQLException {
		if (messageDao == null) {
			messageDao = getDao(Message.class);
			messageDao.setContext(context);
		}
		return messageDao;
	}

	public synchronized Dao<Contact, String> getContactDao() throws SQLException {
		if (contactDao == null) {
			contactDao = getDao(Contact.class);
		}
		return contactDao;
	}
}
