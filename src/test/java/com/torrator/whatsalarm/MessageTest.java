/*
 * Unit tests of the Message entity's natural ordering and of its Parcelable round trip, using
 * unsaved Message and Contact objects built by local helpers. Sorting is checked by reversing a
 * list given in the expected order and sorting it back. Parceling is checked by writing to a
 * Parcel, rewinding it and reading it back through CREATOR.
 */
package com.torrator.whatsalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void ordersByMissingDateThenDateThenContactThenText() {
        Contact ana = contact("Ana");
        Contact bob = contact("Bob");
        // Among undated messages, those without a contact ("b", "c") come before those with one,
        // and contacts then order by name (Ana before Bob). Messages dated 1000 follow, "z"
        // without a contact first, then the ones for Ana by text. The message dated 2000 comes
        // last.
        List<Message> expected = Arrays.asList(
                message("b", null, null), message("c", null, null), message("a", null, ana), message("a", null, bob),
                message("z", new Date(1000), null), message("a", new Date(1000), ana), message("b", new Date(1000), ana),
                message("a", new Date(2000), null));
        List<Message> sorted = new ArrayList<Message>(expected);
        // Reversing first makes the sort do real work, because a list already in order could pass
        // even if compareTo decided nothing.
        Collections.reverse(sorted);
        Collections.sort(sorted);
        assertEquals(expected, sorted);
    }

    @Test
    public void parcelsWithAndWithoutDateAndContact() {
        Message full = message("Happy birthday", new Date(123456789L), contact("Ana"));
        full.set_id(7);
        full.setSent(true);
        Message copy = roundTrip(full);
        // Compares whatever toString prints for both copies; the contact name is then checked on
        // its own.
        assertEquals(full.toString(), copy.toString());
        assertEquals("Ana", copy.getContact().getName());

        Message bare = roundTrip(message("Buy milk", null, null));
        assertNull(bare.getDate());
        assertNull(bare.getContact());
        assertEquals("Buy milk", bare.getText());
        // A message never given an id reads back with -1.
        assertEquals(-1, (int) bare.get_id());
    }

    private static Message roundTrip(Message message) {
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so without this rewind the read
        // would start past it.
        parcel.setDataPosition(0);
        return Message.CREATOR.createFromParcel(parcel);
    }

    /**
     * Same WhatsApp id form as TestData.contact, but nothing is stored.
     */
    private static Contact contact(String name) {
        Contact contact = new Contact();
        contact.setWhatsappId(name + "@s.whatsapp.net");
        contact.setName(name);
        return contact;
    }

    private static Message message(String text, Date date, Contact contact) {
        Message message = new Message();
        message.setText(text);
        message.setDate(date);
        message.setContact(contact);
        return message;
    }
}
