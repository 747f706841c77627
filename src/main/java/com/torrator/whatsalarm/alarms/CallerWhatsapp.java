package com.torrator.whatsalarm.alarms;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.torrator.whatsalarm.R;
import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.Constants;
import com.torrator.whatsalarm.utils.MyLog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Opened from an alarm notification: loads the message named by the Message._ID extra, hands it to
 * WhatsApp and closes without showing any UI.
 */
public class CallerWhatsapp extends Activity {
	private static final String TAG = CallerWhatsapp.class.getSimpleName();
	private static final String WHATSAPP_PACKAGE = "com.whatsapp";
	private static final String WHATSAPP_PROFILE_MIMETYPE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// get the message id
		Intent intent = getIntent();
		if (intent != null) {
			// -1 is the fallback when the extra is absent; it is the same id an unsaved Message
			// carries.
			Integer messageId = intent.getIntExtra(Message._ID, -1);

			// get the message object from db
			Message message = null;
			try {
				message = DatabaseHelper.getHelper(this).getMessageDao().queryForId(messageId);

				// call to send message; a deleted message (or a missing id) has nothing to send
				if (message != null) {
					sendMessage(this, message);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// Runs whether or not the send worked, so the activity never stays on screen.
			finish();
		}
	}

	/**
	 * Without a contact, WhatsApp opens its own contact picker with the text prefilled. With a
	 * contact, the text goes to the clipboard and the chat opens, so the user has to paste it.
	 */
	public static void sendMessage(Context context, Message message) throws SQLException {
		Intent sendIntent;
		
		int resId = 0;
		if (message.getContact() == null) {
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message.getText());
			
			resId = R.string.select_contact;
		} else {
			// refresh the contact from the database
			DatabaseHelper.getHelper(context).getContactDao().refresh(message.getContact());

			// copy text to clipboard
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The conversation intent carries no text, so the clipboard is the only way the
			// message reaches the chat.
			cm.setText(message.getText());

			// be sure that the contact still has a Whatsapp profile
			sendIntent = getConversationIntent(context, message.getContact().getWhatsappId());
			
			// No WhatsApp profile row was found for this contact's id, so no conversation can be
			// opened.
			if (sendIntent == null) {
				Toast.makeText(context, R.string.contact_error, Toast.LENGTH_SHORT).show();
				return;
			}
			resId = R.string.paste_text;
		}

		// set the intent to be a message for Whatsapp application
		sendIntent.setPackage(WHATSAPP_PACKAGE);
		
		// check that the user has the Whatsapp application
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// Without this check, startActivity would throw when no WhatsApp activity can handle the
		// intent.
		if (activities == null || activities.size() == 0) {
			Toast.makeText(context, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// log event (tracker)
		EasyTracker myTracker = EasyTracker.getInstance(context);
		myTracker.send(MapBuilder.createEvent(Constants.GA_CAT_MESSAGE, Constants.GA_ACT_SEND, Constants.GA_LAB_MESSAGE, 0L).build());
		
		// show explanation
		if (resId != 0) {
			Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
		}
		
		// send intent
		context.startActivity(sendIntent);
		
		// Only a message saved in the database has an id other than -1, so only a saved message
		// can be marked sent.
		if (message.get_id() != -1) {
			// update message
			message.setSent(true);
			DatabaseHelper.getHelper(context).getMessageDao().update(message);
		}
	}

	private static Intent getConversationIntent(Context context, String whatsappId) {
		MyLog.d(TAG, "getConversationIntent");
		
		Intent intent = null;
		
		// query the Whatsapp profile data row for this id
		Cursor data = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID },
			ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[] { String.valueOf(whatsappId), WHATSAPP_PROFILE_MIMETYPE }, null);
			
		// Only the first matching profile row is used.
		if (data.moveToFirst()) {
			// get the id of the data row
			long dataId = data.getLong(0);
			
			// create a URI for the data row
			Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
			MyLog.d(TAG, "dataUri " + dataUri);
			
			// create the intent
			intent = new Intent(Intent.ACTION_VIEW, dataUri);
		} else {
			MyLog.d(TAG, "null!!");
		}
		data.close();
		
		return intent;
	}
}
