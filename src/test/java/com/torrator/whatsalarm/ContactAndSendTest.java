/*
 * Robolectric tests of the detail screen's contact search, contact picking and sending. They run
 * against ContactsStandInProvider, registered under the contacts authority. Before each test,
 * setup writes a 1x1 PNG thumbnail, marks external storage as mounted, and inserts three
 * messaging-app profile rows and one phone row. The open, text and idle helpers come from
 * MessageDetailActivityTest.
 */
package com.torrator.whatsalarm;

import static com.torrator.whatsalarm.MessageDetailActivityTest.idle;
import static com.torrator.whatsalarm.MessageDetailActivityTest.open;
import static com.torrator.whatsalarm.MessageDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactAndSendTest {
    /**
     * The mime type of the messaging app's profile rows. Search offers and the send-to-chat path
     * both use rows of this type.
     */
    static final String PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    /**
     * The first profile's id. Its number part matches the phone row's DATA1 and the profile
     * picture file name used below.
     */
    static final String ANA = "34600111222@s.whatsapp.net";

    Context app = RuntimeEnvironment.getApplication();
    /**
     * The Data row id of that profile. The chat-opening send expects its VIEW intent to point at
     * this row.
     */
    long anaProfileRow;
    File thumb = new File(app.getCacheDir(), "ana-thumb.jpg");

    @Before
    public void contacts() throws Exception {
        // Compressing writes a real PNG that can be decoded as a picture. It serves as the phone
        // row's thumbnail and, in the search test, is copied as the profile picture.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(thumb));
        // The provider has to be registered before the inserts, because row() goes through the
        // content resolver.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // With storage mounted, the activity can look for profile pictures on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two profiles start with "An" and one does not, which the prefix search depends on.
        anaProfileRow = row(PROFILE, ANA, "Ana", null);
        row(PROFILE, "34600333444@s.whatsapp.net", "Andres", null);
        row(PROFILE, "34600555666@s.whatsapp.net", "Bob", null);
        // The phone row has the same number without the domain and is the only row with a
        // thumbnail, so it is where the picker falls back for name and picture.
        row("vnd.android.cursor.item/phone_v2", "34600111222", "Ana Phone", "file://" + thumb.getPath());
    }

    @Test
    public void typingOffersProfilesByPrefixAndChoosingShowsTheContact() throws Exception {
        // A profile picture file named after the number part of the id. The saved contact's
        // pictureUri must be this file's Uri.
        File picture = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Profile Pictures/34600111222.jpg");
        picture.getParentFile().mkdirs();
        Files.copy(thumb.toPath(), picture.toPath());
        Activity detail = open(null).get();
        AutoCompleteTextView search = (AutoCompleteTextView) detail.findViewById(R.id.searchContact);
        // The prefix "An" matches two of the three profile names, so two offers are expected.
        search.setText("An");
        ListAdapter offers = search.getAdapter();
        // The adapter filters off the main thread, so the test waits for the count before checking
        // it.
        TestData.waitUntil(() -> offers.getCount() == 2);
        assertEquals(2, offers.getCount());
        // Position 1 is the second matching name, so position 0 is the first profile, which the
        // click below chooses.
        assertEquals("Andres", ((SimpleCursorAdapter) offers).convertToString((Cursor) offers.getItem(1)).toString());
        // the drop-down list hands the row to the listener
        ListView dropDown = new ListView(detail);
        dropDown.setAdapter(offers);
        // Calls the search field's item listener directly, with position 0 and that row's id, just
        // as the drop-down would.
        search.getOnItemClickListener().onItemClick(dropDown, null, 0, offers.getItemId(0));

        assertEquals(View.GONE, detail.findViewById(R.id.selectContactLayout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.contactLayout).getVisibility());
        assertEquals("Ana", text(detail, R.id.messageContact));
        ((EditText) detail.findViewById(R.id.messageText)).setText("Hi");
        // Saving the message also stores its contact, which is then read back by id.
        shadowOf(detail).clickMenuItem(R.id.menu_save_message);
        Contact stored = DatabaseHelper.getHelper(app).getContactDao().queryForId(ANA);
        assertEquals("Ana", stored.getName());
        assertEquals(Uri.fromFile(picture).toString(), stored.getPictureUri());
    }

    @Test
    public void pickingAContactTakesThePickersResult() throws Exception {
        Activity detail = open(null).get();
        // With no messaging app installed, the pick button shows no_whatsapp and starts no
        // activity.
        detail.findViewById(R.id.pickContact).performClick();
        assertEquals(app.getString(R.string.no_whatsapp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        TestData.installMessagingApp();
        detail.findViewById(R.id.pickContact).performClick();
        // Once the app is installed, the same click starts a chooser for a result.
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result returns the WhatsApp id under the "contact" extra. idle then lets the posted
        // result handling finish.
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("contact", ANA));
        idle();
        // no profile picture file: the phone contact gives the name and the thumbnail
        assertEquals(app.getString(R.string.no_contact_picture), ShadowToast.getTextOfLatestToast());
        assertEquals("Ana Phone", text(detail, R.id.messageContact));

        // Removing the chosen contact brings the search layout back.
        detail.findViewById(R.id.deleteContact).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.selectContactLayout).getVisibility());
    }

    @Test
    public void sendWithoutContactHandsTheTextToTheMessagingApp() throws Exception {
        TestData.installMessagingApp();
        // The message has no date and no contact, so sending hands over only the text.
        Message message = TestData.message("Buy milk", null, null);
        Activity detail = open(new Intent(app, MessageDetailActivity.class).putExtra("message", message)).get();
        shadowOf(detail).clickMenuItem(R.id.menu_send_message);

        Intent sent = shadowOf(detail).getNextStartedActivity();
        // The send is a plain-text ACTION_SEND aimed at the com.whatsapp package, carrying the
        // message text. A toast then asks the user to pick a contact.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Buy milk", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.select_contact), ShadowToast.getTextOfLatestToast());
        // Handing the message off marks it as sent in the database.
        assertTrue(DatabaseHelper.getHelper(app).getMessageDao().queryForId(message.get_id()).isSent());
    }

    @Test
    public void sendWithContactCopiesTheTextAndOpensTheChat() throws Exception {
        TestData.installMessagingApp();
        // A contact built from the bare number must resolve to the profile row inserted in setup,
        // since the VIEW intent is expected to point at that row.
        Message message = TestData.message("Happy birthday", null, TestData.contact("34600111222", "Ana"));
        Activity detail = open(new Intent(app, MessageDetailActivity.class).putExtra("message", message)).get();
        shadowOf(detail).clickMenuItem(R.id.menu_send_message);

        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("content://com.android.contacts/data/" + anaProfileRow, sent.getDataString());
        // The text is put on the clipboard and a toast says to paste it, because the chat is
        // opened without the text.
        assertEquals("Happy birthday", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(app.getString(R.string.paste_text), ShadowToast.getTextOfLatestToast());
        assertTrue(DatabaseHelper.getHelper(app).getMessageDao().queryForId(message.get_id()).isSent());
    }

    @Test
    public void sendRefusesWithoutMessagingAppProfileOrText() throws Exception {
        // The messaging app is not installed yet, so the first send is refused with no_whatsapp
        // and the message stays unsent.
        Message message = TestData.message("Happy birthday", null, TestData.contact("34600111222", "Ana"));
        Activity detail = open(new Intent(app, MessageDetailActivity.class).putExtra("message", message)).get();
        shadowOf(detail).clickMenuItem(R.id.menu_send_message);
        assertEquals(app.getString(R.string.no_whatsapp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(DatabaseHelper.getHelper(app).getMessageDao().queryForId(message.get_id()).isSent());

        TestData.installMessagingApp();
        // This contact's number has no profile row, so the send is refused with contact_error and
        // no activity starts.
        Message stranger = TestData.message("Hello", null, TestData.contact("34699999999", "Eve"));
        detail = open(new Intent(app, MessageDetailActivity.class).putExtra("message", stranger)).get();
        shadowOf(detail).clickMenuItem(R.id.menu_send_message);
        assertEquals(app.getString(R.string.contact_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        ((EditText) detail.findViewById(R.id.messageText)).setText("");
        shadowOf(detail).clickMenuItem(R.id.menu_send_message);
        assertEquals(app.getString(R.string.no_text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Inserts one Data row with the given mime type, DATA1, display name and thumbnail URI, and
     * returns the new row id. The id is parsed from the last path segment of the URI the insert
     * returns.
     */
    private long row(String mimetype, String data1, String name, String thumb) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        // The thumbnail URI column is filled only for the phone row; the profile rows pass null.
        values.put(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, thumb);
        return Long.parseLong(app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values).getLastPathSegment());
    }
}
