/*
 * Contact rows for ORMLite, keyed by the WhatsApp id, that can also travel in an Intent or Bundle
 * as a Parcelable. The Parcel constructor reads the three fields in the same order that
 * writeToParcel writes them.
 */
package com.torrator.whatsalarm.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A WhatsApp contact, keyed by its WhatsApp id (number@domain), with the name and picture shown
 * for it.
 */
@DatabaseTable
public class Contact implements Parcelable {

	/**
	 * The id column is the primary key, so queryForId with the WhatsApp id finds the row, and two
	 * contacts with the same id are stored as one row.
	 */
	@DatabaseField(id = true)
	protected String whatsappId;

	@DatabaseField
	protected String name;

	@DatabaseField
	protected String pictureUri;

	/**
	 * ORMLite needs this no-argument constructor to build the objects for rows it reads.
	 */
	public Contact() {
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	/**
	 * Reads whatsappId, name, then pictureUri, which must stay the order writeToParcel uses;
	 * otherwise the fields come back swapped.
	 */
	public Contact(Parcel in) {
		whatsappId = in.readString();
		name = in.readString();
		pictureUri = in.readString();
	}

	public String getWhatsappId() {
		return whatsappId;
	}

	public void setWhatsappId(String whatsappId) {
		this.whatsappId = whatsappId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPictureUri() {
		return pictureUri;
	}

	public void setPictureUri(String pictureUri) {
		this.pictureUri = pictureUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(whatsappId);
		dest.writeString(name);
		dest.writeString(pictureUri);
	}

	@Override
	public String toString() {
		return "Contact [whatsappId=" + whatsappId + ", name=" + name + ", pictureUri=" + pictureUri + "]";
	}
}
