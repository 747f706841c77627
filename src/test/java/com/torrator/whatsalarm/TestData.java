/*
 * Shared helpers for the Robolectric tests. They store contacts and messages through the app's
 * DatabaseHelper in the test application, poll the main looper until a condition holds, and
 * register the messaging app in the shadow package manager. Tests store their rows before starting
 * an activity and then call waitForRows before they read the list.
 */
package com.torrator.whatsalarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.function.BooleanSupplier;

/** Stored rows for the tests, and a wait for the list's loader, which runs on its own thread. */
public class TestData {

    public static Contact contact(String number, String name) throws Exception {
        Contact contact = new Contact();
        contact.setWhatsappId(number + "@s.whatsapp.net");
        contact.setName(name);
        DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getContactDao().createOrUpdate(contact);
        return contact;
    }

    public static Message message(String text, Date date, Contact contact) throws Exception {
        Message message = new Message();
        message.setText(text);
        message.setDate(date);
        message.setContact(contact);
        // Tests read get_id on the returned object after this call, for notification ids and
        // lookups.
        DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getMessageDao().create(message);
        return message;
    }

    /** Idles the main looper until the list shows count rows. */
    public static ListView waitForRows(final ListView list, final int count) throws InterruptedException {
        // The adapter is checked for null before its count is read.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Runs at most 200 rounds of a 10 ms sleep followed by one looper idle, about two seconds in
     * all. The condition is checked before each round, so a condition that already holds returns
     * without idling. A timeout returns without any error, which leaves the caller's assertions to
     * report the failure.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Registers the messaging app for the intents the app sends it. */
    public static void installMessagingApp() throws Exception {
        // The package and activity that every registered filter points to.
        ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("content");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // Registers three filters: PICK, VIEW on content: URIs, and SEND of text/plain. Each one
        // gets the DEFAULT category, because implicit intents passed to startActivity resolve only
        // against filters that declare it.
        for (IntentFilter filter : new IntentFilter[] { new IntentFilter(Intent.ACTION_PICK), view, send }) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }
}
