/*
 * Persisted, parcelable scheduled message: its text, an optional send date, an optional contact,
 * and sent and active flags. The fields are written to a Parcel in a fixed order that
 * readFromParcel must follow exactly. compareTo sorts undated messages before dated ones, then
 * sorts by date, then by contact name, then by text.
 */
package com.torrator.whatsalarm.db.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.torrator.whatsalarm.db.MessageDao;
import com.torrator.whatsalarm.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(daoClass = MessageDao.class)
public class Message implements Parcelable, BaseColumns, Comparable<Message> {
	public static final String TEXT = "text";
	public static final String DATE = "date";
	/**
	 * Matches the column name ORMLite gives by default to the foreign field contact.
	 */
	public static final String CONTACT = "contact_id";
	public static final String SENT = "sent";
	public static final String ACTIVE = "active";
	public static final String OBJ = "message_obj";
	
	@DatabaseField(generatedId = true)
	protected Integer _id;
	
	@DatabaseField
	protected String text;
	
	@DatabaseField
	protected Date date;
	
	/**
	 * Only the contact's id is loaded with the message, so callers refresh the contact before
	 * reading its name or Whatsapp id.
	 */
	@DatabaseField(foreign = true)
	protected Contact contact;
	
	@DatabaseField
	protected boolean sent;
	
	@DatabaseField
	protected boolean active = true;

	/**
	 * An id of -1 marks a message not yet stored; CallerWhatsapp skips the database update when it
	 * sees -1.
	 */
	public Message() {
		_id = -1;
		text = new String();
	}
	
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	public Message(Parcel in) {
		readFromParcel(in);
	}
	
	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the same order readFromParcel reads them; changing one side breaks
		// the other.
		dest.writeInt(_id);
		dest.writeString(text);
		// A presence byte goes first because a null date cannot be written as a long; the long
		// follows only when the byte is 1.
		if (date != null) {
			dest.writeByte((byte) 1);
			dest.writeLong(date.getTime());
		} else {
			dest.writeByte((byte) 0);
		}
		Utils.writeParcelableToParcel(dest, contact, flags);
		dest.writeByte((byte) (sent ? 1 : 0));
		dest.writeByte((byte) (active ? 1 : 0));
	}

	private void readFromParcel(Parcel in) {
		_id = in.readInt();
		text = in.readString();
		// When the flag is 0, no long is read and the date stays null.
		if (in.readByte() == 1) {
			date = new Date(in.readLong());
		}
		contact = Utils.readParcelableFromParcel(in, Contact.class);
		sent = in.readByte() != 0;
		active = in.readByte() != 0;
	}

	@Override
	public String toString() {
		return "Message [_id=" + _id + ", text=" + text + ", date=" + date + ", contact=" + contact + ", sent=" + sent + ", active=" + active + "]";
	}

	@Override
	public int compareTo(Message another) {
		// Defaults to -1, so an undated message without a contact sorts before one with a contact.
		// For example, with both undated and only the other having a contact, no branch changes
		// the result and -1 is returned.
		int result = -1;
		if (date == null && another.getDate() == null) {
			if (contact == null && another.getContact() == null) {
				result = text.compareTo(another.getText());
			} else if (contact != null && another.getContact() != null) {
				// Texts are compared only when the contact names are equal; otherwise the names
				// decide the order.
				result = contact.getName().equals(another.getContact().getName()) ? this.text.compareTo(another.getText()) : this.contact.getName().compareTo(another.getContact().getName());
			} else if (contact != null) {
				result = 1;
			}
		} else if (date != null && another.getDate() != null) {
			if (date.equals(another.getDate())) {
				if (contact == null && another.getContact() == null) {
					result = text.compareTo(another.getText());
				} else if (contact != null && another.getContact() != null) {
					result = contact.getName().equals(another.getContact().getName()) ? this.text.compareTo(another.getText()) : this.contact.getName().compareTo(another.getContact().getName());
				} else if (contact != null) {
					result = 1;
				}
			} else {
				result = date.compareTo(another.getDate());
			}
		} else if (date != null) {
			// This message is dated and the other is not, so undated messages sort first.
			result = 1;
		}
		
		return result;
	}
	
}
