/*
 * Edits one message, meaning its text, an optional WhatsApp contact and an optional date and time.
 * It then saves, sends or deletes it and reports each change to the host activity through
 * OnMessageInteractionListener. setMessage pushes an entity into the views. saveToObj pulls the
 * views back into the entity before any save, send or state save. saveMessage writes the contact
 * and message through the ORMLite DAOs and sets or cancels the alarm. Picking a date is two
 * chained dialogs that share tempMessageDateTime, which survives recreation through the saved
 * state. Contacts come from WhatsApp's own pick screen or from an autocomplete over the contacts
 * provider, and getContactDetail fills in the name and picture.
 */
package com.torrator.whatsalarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torrator.whatsalarm.alarms.CallerWhatsapp;
import com.torrator.whatsalarm.alarms.OnAlarmReceiver;
import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.Constants;
import com.torrator.whatsalarm.utils.DatePickerDialogFragment;
import com.torrator.whatsalarm.utils.MyLog;
import com.torrator.whatsalarm.utils.TimePickerDialogFragment;
import com.torrator.whatsalarm.utils.Utils;
import com.torrator.whatsalarm.utils.YesOrNoDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A fragment representing a single Message detail screen. This fragment is either contained in a {@link MessageListActivity} in two-pane mode
 * (on tablets) or a {@link MessageDetailActivity} on handsets.
 */
@SuppressLint("ValidFragment")
public class MessageDetailFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    
    /** Just for DEBUG pourpose */
    private static final String TAG = MessageDetailFragment.class.getSimpleName();
    
    /**
     * The fragment argument representing the item ID that this fragment represents.
     */
    private static final String ARG_ITEM_ID = "message_obj";
    /**
     * Used as a Bundle key for the temporary picker date.
     */
    private static final String TEMP_DATE = "temp_date";
    
    /**
     * Request code that startActivityForResult uses for the WhatsApp pick screen; onActivityResult
     * matches on it.
     */
    private static final int ACTION_PICK = 1;
    /**
     * Fragment tags for the two pickers, so onActivityCreated can find dialogs the fragment
     * manager restored after recreation.
     */
    private static final String DATEPICKER_TAG = "com.torrator.whatsalarm.DatePickerDialog";
    private static final String TIMEPICKER_TAG = "com.torrator.whatsalarm.TimePickerDialog";
    
    /**
     * The entity being edited; it may be null, and saveToObj creates one on demand before save or
     * send reads it.
     */
    private Message message;
    /**
     * Shown contact, kept apart from the message and copied into it by setContact and saveToObj.
     */
    private Contact contact;
    /**
     * Committed date shown on the button; null means the message has no date. After onTimeSet it
     * is the same object as tempMessageDateTime.
     */
    private GregorianCalendar messageDateTime;
    
    private Dao<Contact, String> contactDao;
    private Dao<Message, Integer> messageDao;
    
    private AutoCompleteTextView searchContact;
    private TextView messageContact;
    private ImageView messagePhoto;
    private EditText messageText;
    private Button mPickDateTime;
    private ImageButton mDeleteContact, mDeleteDateTime, mPickContact;
    private LinearLayout selectContactLayout, contactLayout;
    
    private EasyTracker myTracker;
    
    /**
     * Scratch calendar filled first by the date dialog and then by the time dialog. It is saved as
     * milliseconds under TEMP_DATE.
     */
    private GregorianCalendar tempMessageDateTime = new GregorianCalendar();
    
    private boolean mIsTwoPaneLayout;
    private OnMessageInteractionListener mOnMessageInteractionListener;
    
    /**
     * Used together in setDateTime, which prints the short time first, then a space, then the
     * default date format.
     */
    private final DateFormat dfDate = DateFormat.getDateInstance();
    private final DateFormat dfTime = DateFormat.getTimeInstance(DateFormat.SHORT);
    
    /**
     * The contact name column used by the contact search.
     */
    @SuppressLint("InlinedApi")
    private final String ContactNameColumn =
            // for compatibility with Android < v3.0
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                    : ContactsContract.Contacts.DISPLAY_NAME;
    
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public MessageDetailFragment() {}
    
    /**
     * A null message is allowed and shows an empty form. The message travels as a Parcelable
     * argument, which onActivityCreated reads on first creation only.
     */
    public static MessageDetailFragment newInstance(Message message) {
        MessageDetailFragment fragment = new MessageDetailFragment();
        
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM_ID, message);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        
        // Analytics
        this.myTracker = EasyTracker.getInstance(getActivity());
        
        mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
        
        // Without this, onCreateOptionsMenu is never called and the send, save and delete items
        // never appear.
        setHasOptionsMenu(true);
        
        // Both DAOs come from the same helper. On SQLException only a stack trace is printed.
        try {
            this.messageDao = DatabaseHelper.getHelper(getActivity()).getMessageDao();
            this.contactDao = DatabaseHelper.getHelper(getActivity()).getContactDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreateView");
        
        // Create the view
        View detailView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        
        selectContactLayout = (LinearLayout) detailView.findViewById(R.id.selectContactLayout);
        contactLayout = (LinearLayout) detailView.findViewById(R.id.contactLayout);
        searchContact = (AutoCompleteTextView) detailView.findViewById(R.id.searchContact);
        // Must run after searchContact is looked up on the line above, because it attaches the
        // adapter to that view.
        prepareSearchContact();
        messagePhoto = (ImageView) detailView.findViewById(R.id.messagePhoto);
        messageContact = (TextView) detailView.findViewById(R.id.messageContact);
        messageText = (EditText) detailView.findViewById(R.id.messageText);
        mDeleteContact = (ImageButton) detailView.findViewById(R.id.deleteContact);
        mDeleteDateTime = (ImageButton) detailView.findViewById(R.id.deleteDateTime);
        mPickContact = (ImageButton) detailView.findViewById(R.id.pickContact);
        mPickDateTime = (Button) detailView.findViewById(R.id.messageDateTime);
        
        // All four buttons route to onClick, which tells them apart by view id.
        mDeleteContact.setOnClickListener(this);
        mDeleteDateTime.setOnClickListener(this);
        mPickContact.setOnClickListener(this);
        mPickDateTime.setOnClickListener(this);
        
        return detailView;
    }
    
    /**
     * The views exist by now, so setMessage can fill them in directly.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        MyLog.d(TAG, "onActivityCreated");
        
        super.onActivityCreated(savedInstanceState);
        
        // If it's the first time #onActivityCreated is called
        if (savedInstanceState == null) {
            // Get the Message object from the arguments, from #newInstance
            setMessage(getArguments() != null ? getArguments().<Message> getParcelable(ARG_ITEM_ID) : null);
        }
        // If it's not and the #onSaveInstanceState method has been called
        else {
            // Saved state wins over the arguments here. It holds the edits that
            // onSaveInstanceState copied in, while the arguments still hold the message as first
            // passed.
            setMessage(savedInstanceState.<Message> getParcelable(ARG_ITEM_ID));
            // Restored before the pickers below are re-pointed, so a reopened dialog shows the
            // date the user had half picked.
            tempMessageDateTime.setTimeInMillis(savedInstanceState.getLong(TEMP_DATE));
            
            // Restore DatePickerDialog and TimePickerDialog (if they're open)
            DatePickerDialogFragment dpf = (DatePickerDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
            // A dialog the fragment manager rebuilt gets this new fragment instance as its
            // listener, along with the restored scratch date.
            if (dpf != null) {
                MyLog.d(TAG, "dpf != null");
                dpf.setListener(this);
                dpf.setDateToShow(tempMessageDateTime);
            }
            TimePickerDialogFragment tpf = (TimePickerDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
            if (tpf != null) {
                MyLog.d(TAG, "tpf != null");
                tpf.setListener(this);
                tpf.setTimeToShow(tempMessageDateTime);
            }
        }
        
        // Sets the two contact rows from the contact field, the same rule setContact applies.
        updateContactLayoutVisbility();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities containing this fragment must implement its callbacks.
        try {
            // The host activity must implement the listener; otherwise attaching fails at once
            // with a ClassCastException that names the activity.
            mOnMessageInteractionListener = (OnMessageInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMessageInteractionListener");
        }
    }
    
    public void onSaveInstanceState(Bundle outState) {
        MyLog.d(TAG, "onSaveInstanceState");
        
        super.onSaveInstanceState(outState);
        
        // Copies unsaved text, contact and date into the message first, so the Parcelable written
        // below carries them across recreation.
        saveToObj();
        
        outState.putParcelable(ARG_ITEM_ID, message);
        // Stored as epoch milliseconds and read back with setTimeInMillis in onActivityCreated.
        outState.putLong(TEMP_DATE, tempMessageDateTime.getTime().getTime());
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_detail_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.d(TAG, "onOptionsItemSelected");
        
        // Handle item selection
        switch (item.getItemId()) {
        // Sending reads the form through saveToObj but writes nothing to the database. Only text
        // validation gates it.
        case R.id.menu_send_message:
            try {
                saveToObj();
                if (validateMessage()) {
                    CallerWhatsapp.sendMessage(getActivity(), message);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            break;
        
        case R.id.menu_save_message:
            
            try {
                saveMessage();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            
            break;
            
        // Deletion waits for a yes in the dialog. A message that was never saved (null) is
        // skipped, but the listener is still told, with null meaning "deleted".
        case R.id.menu_delete_message:
            
            new YesOrNoDialog(getResources().getQuantityString(R.plurals.dialog_delete_message, 1), new YesOrNoDialog.OnYesClickListener() {
                public void onYesClick() {
                    try {
                        if (message != null) {
                            messageDao.delete(message);
                        }
                        mOnMessageInteractionListener.onMessageModified(null);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }).show(getFragmentManager(), "delete_message");
            
            break;
        
        }
        
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case ACTION_PICK:
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the pick screen's result extra "contact" is read as the WhatsApp
                // id.
                String whatsappId = data.getExtras().getString("contact");
                Contact contact = new Contact();
                contact.setWhatsappId(whatsappId);
                // Name and picture are filled in before setContact, which displays them.
                getContactDetail(getActivity(), contact);
                setContact(contact);
            }
            break;
        
        default:
            break;
        }
        
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.pickContact:
            
            // The pick intent is limited to the WhatsApp package. queryIntentActivities checks
            // that some activity there answers it, and a toast replaces the launch when none does.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setPackage("com.whatsapp");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            
            if (list == null || list.size() == 0) {
                Toast.makeText(getActivity(), R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
            } else {
                // Chooser with an empty title; the choice comes back in onActivityResult under
                // ACTION_PICK.
                startActivityForResult(Intent.createChooser(intent, ""), ACTION_PICK);
            }
            
            break;
        
        case R.id.deleteContact:
            setContact(null);
            break;
        
        case R.id.messageDateTime:
            // A fresh calendar is needed because after an earlier onTimeSet, messageDateTime is
            // this same object. Editing it in place would change the committed date before the
            // user finishes picking.
            tempMessageDateTime = new GregorianCalendar();
            if (message != null && message.getDate() != null) {
                tempMessageDateTime.setTime(message.getDate());
            }
            // The dialog starts at the message's stored date, or at the current time when there is
            // none.
            new DatePickerDialogFragment(this, tempMessageDateTime).show(getFragmentManager(), DATEPICKER_TAG);
            break;
        
        case R.id.deleteDateTime:
            setDateTime(null);
            break;
        
        default:
            break;
        }
    }
    
    /**
     * Also called by MessageListActivity in two-pane mode to swap the shown message, so the views
     * must already exist.
     */
    public void setMessage(Message message) {
        MyLog.d(TAG, "setMessage");
        
        this.message = message;
        
        if (message != null) {
            MyLog.d(TAG, "message != null");
            
            messageText.setText(message.getText());
            
            if (message.getDate() != null) {
                MyLog.d(TAG, "message.getDate() != null");
                
                // A copy of the message date, so picker edits never touch the Date held by the
                // entity.
                messageDateTime = new GregorianCalendar();
                messageDateTime.setTime(message.getDate());
                
                setDateTime(messageDateTime);
            } else {
                setDateTime(null);
            }
            setContact(message.getContact());
        } else {
            message = new Message();
            // The null branch resets every field to its empty state: no text, no date, no contact.
            messageText.setText("");
            setDateTime(null);
            setContact(null);
        }
    }
    
    /**
     * Keeps the field and the message's contact in step. It then shows either the search row (no
     * contact) or the contact row with its name and picture.
     */
    private void setContact(Contact contact) {
        MyLog.d(TAG, "setContact");
        
        this.contact = contact;
        if (message != null) {
            message.setContact(contact);
        }
        
        if (contact != null) {
            selectContactLayout.setVisibility(View.GONE);
            contactLayout.setVisibility(View.VISIBLE);
            messageContact.setText(contact.getName());
            if (contact.getPictureUri() != null) {
                messagePhoto.setImageURI(Uri.parse(contact.getPictureUri()));
            } else {
                // Contacts without a picture URI get the placeholder drawable.
                messagePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
            }
        } else {
            selectContactLayout.setVisibility(View.VISIBLE);
            contactLayout.setVisibility(View.GONE);
            // Clears the search box so stale text does not reopen suggestions when the row shows
            // again.
            searchContact.setText("");
            messageContact.setText("");
            messagePhoto.setImageResource(R.drawable.ic_contact_picture_holo_light);
        }
    }
    
    /**
     * Null hides the delete button and shows the "write date" label. Otherwise the button shows
     * the time and date together.
     */
    protected void setDateTime(GregorianCalendar messageDateTime) {
        MyLog.d(TAG, "setDateTime");
        
        this.messageDateTime = messageDateTime;
        if (messageDateTime != null) {
            mDeleteDateTime.setVisibility(View.VISIBLE);
            mPickDateTime.setText(dfTime.format(messageDateTime.getTime()) + " " + dfDate.format(messageDateTime.getTime()));
        } else {
            mDeleteDateTime.setVisibility(View.GONE);
            mPickDateTime.setText(R.string.write_date);
        }
    }
    
    /** Prepares the searchContact autoTextView to query WhatsApp contacts as the user types. */
    private void prepareSearchContact() {
        // For the cursor adapter,
        // specify which columns go into which views
        String[] FROM = { ContactNameColumn };
        // Maps the name column onto the single text view of the dropdown row layout.
        int[] TO = { android.R.id.text1 };
        
        // Create simple cursor adapter
        SimpleCursorAdapter mSearchContactAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, null, FROM,
                TO, 0);
        // The adapter starts with no cursor. Each filter pass supplies one through the query
        // provider below.
        searchContact.setAdapter(mSearchContactAdapter);
        
        /*
         * Set the FilterQueryProvider, to run queries for choices that match the search string.
         */
        mSearchContactAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            // Returns Data rows whose MIME type marks a WhatsApp profile, with their id, MIME
            // type, DATA column and display name.
            public Cursor runQuery(CharSequence constraint) {
                
                String[] PROJECTION = { BaseColumns._ID, ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.DATA,
                        ContactNameColumn };
                String SELECTION = ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/vnd.com.whatsapp.profile'";
                String[] mSelectionArgs = null;
                
                // If there's a constraint to filter on
                if (constraint != null) {
                    // Prefix match on the name. Typing "An" binds "An%" through the ? placeholder,
                    // so the typed text never becomes part of the SQL string. A null constraint
                    // returns every WhatsApp row.
                    SELECTION += " AND " + ContactNameColumn + " LIKE ?";
                    mSelectionArgs = new String[] { constraint.toString() + "%" };
                }
                
                // No sort order is given, so rows come in provider order.
                return getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs,
                        null);
            }
        });
        
        // Convert the cursor into a KEYWORD string for the autocompletetextview Adapter
        mSearchContactAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            // The name returned here is the text placed in the box when a suggestion is chosen.
            public CharSequence convertToString(Cursor cursor) {
                int columnToRead = cursor.getColumnIndex(ContactNameColumn);
                
                return cursor.getString(columnToRead);
            }
        });
        
        // Set the click listener for the Contact selection
        searchContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            // Builds a Contact from the chosen row: the name column becomes its name and the DATA
            // column its WhatsApp id.
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // Get the cursor, positioned to the corresponding row in the result set
                Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                
                // Create the object from the database results
                String contactName = cursor.getString(cursor.getColumnIndex(ContactNameColumn));
                // This DATA value must contain '@', because getContactDetail cuts the phone number
                // at that character.
                String whatsappId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                Contact contact = new Contact();
                contact.setWhatsappId(whatsappId);
                contact.setName(contactName);
                
                // Complete the object and update the view
                getContactDetail(getActivity(), contact);
                // Goes through the same detail lookup and display path as a contact picked on the
                // WhatsApp screen.
                setContact(contact);
                
            }
            
        });
        
    }
    
    /**
     * Order matters. The form is copied and validated first, and the contact row is written before
     * the message that refers to it. The alarm is set or cancelled only after the message row is
     * stored, and the listener hears last.
     */
    private void saveMessage() throws SQLException {
        saveToObj();
        
        if (validateMessage()) {
            
            // Any saved edit marks the message as not yet sent.
            message.setSent(false);
            
            // Update contacts and messages tables
            myTracker.send(MapBuilder.createEvent(Constants.GA_CAT_MESSAGE, Constants.GA_ACT_CONTACT,
                    message.getContact() != null ? Constants.GA_LAB_YES : Constants.GA_LAB_NO, 0L)
                    .build());
            if (message.getContact() != null) {
                contactDao.createOrUpdate(message.getContact()); // creates Contact in case there is no associated Database Contact. And updates it
                                                                 // in case there is.
            }
            
            // Creates the row for a new message or updates the existing one.
            messageDao.createOrUpdate(message);
            
            // Set date alarm
            myTracker.send(MapBuilder.createEvent(Constants.GA_CAT_MESSAGE, Constants.GA_ACT_DATE,
                    message.getDate() != null ? Constants.GA_LAB_YES : Constants.GA_LAB_NO, 0L).build());
            // Messages without a date are stored without an alarm; one set while it had a date is
            // cancelled.
            if (message.getDate() != null) {
                // The alarm receives the whole saved message.
                OnAlarmReceiver.setAlarm(getActivity(), message);
            } else {
                // The alarm is cancelled by message id.
                OnAlarmReceiver.cancelAlarm(getActivity(), message.get_id());
            }
            
            // In MessageListActivity this refreshes the list; in MessageDetailActivity it
            // navigates up.
            mOnMessageInteractionListener.onMessageModified(message);
            
            myTracker.send(MapBuilder.createEvent(Constants.GA_CAT_MESSAGE, Constants.GA_ACT_CREATE, Constants.GA_LAB_MESSAGE, 0L).build());
        }
    }
    
    /** returns true if valid */
    private boolean validateMessage() {
        // The only check is that the text is not the empty string. For example, "" fails with a
        // toast, while a single space passes.
        boolean valid = false;
        if ("".equals(message.getText())) {
            Toast.makeText(getActivity(), R.string.no_text, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }
    
    /**
     * Copies the views into the entity. A null message is replaced by a new one, so callers can
     * rely on message being non-null afterwards.
     */
    private void saveToObj() {
        if (message == null) {
            message = new Message();
        }
        // UI to data
        
        message.setText(messageText.getText().toString());
        if (messageDateTime != null) {
            // getTime takes a Date snapshot, so later picker edits to the calendar do not reach
            // the message until the next copy.
            message.setDate(messageDateTime.getTime());
        } else {
            message.setDate(null);
        }
        message.setContact(contact);
    }
    
    /** Fills in the contact's picture and name from the WhatsApp profile pictures folder or the phone contacts. */
    private static void getContactDetail(Context context, Contact contact) {
        // The phone number is the part of the WhatsApp id before '@'; for example,
        // "15551234567@host" gives "15551234567".
        String phoneNumber = contact.getWhatsappId().substring(0, contact.getWhatsappId().indexOf('@'));
        // The first picture source is "<number>.jpg" in WhatsApp/Profile Pictures on external
        // storage. It is tried only when storage is mounted, read-write or read-only, and a toast
        // says when the file is missing.
        if (contact.getPictureUri() == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can read the media
                String whatsappPictureFile = phoneNumber + ".jpg";
                File picture = Utils.buildPath(Environment.getExternalStorageDirectory(), "WhatsApp", "Profile Pictures", whatsappPictureFile);
                if (picture.exists()) {
                    contact.setPictureUri(Uri.fromFile(picture).toString());
                } else {
                    Toast.makeText(context, R.string.no_contact_picture, Toast.LENGTH_LONG).show();
                }
            }
        }
        
        // Falls back to the phone contacts when the name is the empty string or no picture was
        // found.
        if ("".equals(contact.getName()) || contact.getPictureUri() == null) { // if there's no name or no picture ... look for it!
            // PhoneLookup matches the number against the phone's contacts; the number is
            // URI-encoded before being appended.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            // Before Honeycomb the thumbnail column does not exist, so DISPLAY_NAME fills the
            // second projection slot instead.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                            Utils.hasHoneycomb() ? ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI : ContactsContract.PhoneLookup.DISPLAY_NAME },
                    null, null, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The first matching contact's name replaces any name already set.
                    contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                    // The thumbnail is read only when no file picture was found and the API level
                    // has the column.
                    if (contact.getPictureUri() == null && Utils.hasHoneycomb()) {
                        String pictureUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                        if (pictureUri != null) {
                            contact.setPictureUri(pictureUri); // from the phone contacts
                        }
                    }
                }
                // The cursor is closed on every non-null result, whether or not a row matched.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                
            }
            
        }
    }
    
    /**
     * Toggles the same two rows that setContact toggles, with no other view changes.
     */
    private void updateContactLayoutVisbility() {
        if (contact != null) {
            selectContactLayout.setVisibility(View.GONE);
            contactLayout.setVisibility(View.VISIBLE);
        } else {
            selectContactLayout.setVisibility(View.VISIBLE);
            contactLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * First step of picking a date. The month is zero-based, as Calendar.MONTH expects, so it is
     * stored as given; the time dialog then opens on the same scratch calendar.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        MyLog.d(TAG, "onDateSet");
        
        tempMessageDateTime.set(Calendar.YEAR, year);
        tempMessageDateTime.set(Calendar.MONTH, monthOfYear);
        tempMessageDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        new TimePickerDialogFragment(this, tempMessageDateTime).show(getFragmentManager(), TIMEPICKER_TAG);
    }
    
    /**
     * Second step. Seconds and milliseconds stay as they were in the scratch calendar, either from
     * creation time or from the message's old date, and the scratch calendar becomes the committed
     * date.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        MyLog.d(TAG, "onTimeSet");
        
        tempMessageDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        tempMessageDateTime.set(Calendar.MINUTE, minute);
        
        setDateTime(tempMessageDateTime);
    }
    
    /**
     * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of
     * message changes.
     */
    public interface OnMessageInteractionListener {
        /**
         * Receives the saved message, or null after a delete.
         */
        public void onMessageModified(Message message);
    }
    
}
