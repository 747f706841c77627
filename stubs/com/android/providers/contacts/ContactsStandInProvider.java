/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which is part of
 * the phone and not here. It keeps the data rows in an in-memory SQLite table with the columns
 * the app reads (_id, mimetype, data1, display_name, photo_thumb_uri). Rows are added through
 * insert on Data.CONTENT_URI; a query there runs the given projection, selection and arguments
 * over them, and a query on a PhoneLookup filter URI gives the phone rows whose number is the
 * URI's last segment. The app's manifest does not declare it: tests register it.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsStandInProvider extends ContentProvider {
    private static final String TABLE = "data";
    private static final String PHONE_MIMETYPE = "vnd.android.cursor.item/phone_v2";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT, data1 TEXT,"
                + " display_name TEXT, photo_thumb_uri TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert(TABLE, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPath() + "/")) {
            return db.query(TABLE, projection, "mimetype = ? AND data1 = ?",
                    new String[] { PHONE_MIMETYPE, uri.getLastPathSegment() }, null, null, sortOrder);
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
