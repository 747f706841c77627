/*
 * Shows the stored messages in a list and lets the user open, add or delete them. A ListLoader
 * queries every message and reloads each one's contact off the main thread, and the result is
 * sorted and bound to a row adapter. Row clicks go to the host activity, which must implement
 * OnMessageInteractionListener. On a two-pane layout the list uses single choice and re-checks the
 * saved row once after a load. A multi-selection controller shows a contextual action bar whose
 * delete action asks for confirmation, deletes the checked messages and reloads the list.
 */
package com.torrator.whatsalarm;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrator.whatsalarm.db.DatabaseHelper;
import com.torrator.whatsalarm.db.entities.Contact;
import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.ListLoader;
import com.torrator.whatsalarm.utils.MultiSelectionUtil;
import com.torrator.whatsalarm.utils.MyLog;
import com.torrator.whatsalarm.utils.YesOrNoDialog;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessageListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<Message>>, MultiSelectionUtil.MultiChoiceModeListener {

	/**
	 * Bundle key for the checked row position, written in onSaveInstanceState and read back in
	 * onCreate; -1 means no row was checked.
	 */
	private static final String STATE_PREVIOUSLY_SELECTED_KEY = "com.torrator.whatsalarm.SELECTED_ITEM";
	private static final String TAG = MessageListFragment.class.getSimpleName();
	/**
	 * Set from the host activity in onAttach; every click and every selection reset is passed on
	 * through it.
	 */
	private OnMessageInteractionListener mOnMessageSelectedListener;
	private MessageAdapter mAdapter;
	/**
	 * Read from a boolean resource in onCreate; it decides the choice mode, whether the
	 * add-message item is visible and whether a load restores the checked row.
	 */
	private boolean mIsTwoPaneLayout;
	// keeps track of the previously selected item (two-pane layout only)
	private int mSelectedItem = -1;
	// the controller of the multi-selection
	private MultiSelectionUtil.Controller mMultiSelectionController;

	/**
	 * Last list delivered by the loader, sorted in place, and null until the first load finishes;
	 * click and delete positions index into it, so it must match what the adapter shows.
	 */
	private List<Message> messages;

	/**
	 * Contract for the host activity: handle a chosen message and empty its details view when the
	 * selection is cleared.
	 */
	public interface OnMessageInteractionListener {
		public boolean onMessageSelected(Message message);

		public void onSelectionCleared();
	};

	public MessageListFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		MyLog.d(TAG, "onAttach");
		super.onAttach(activity);
		try {
			mOnMessageSelectedListener = (OnMessageInteractionListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name so a host that lacks the interface fails here with
			// a clear message.
			throw new ClassCastException(activity.toString()
					+ " must implement OnMessageInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// check if we are running on a two-pane layout
		mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			// restore previously selected item if exists
			mSelectedItem = savedInstanceState.getInt(
					STATE_PREVIOUSLY_SELECTED_KEY, -1);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		MyLog.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();

		if (mIsTwoPaneLayout) {
			// if running on a two-pane layout, enable single selection
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_message_list,
				container, false);
		// The controller is built around the ListView just inflated, with this fragment as its
		// listener for the action mode callbacks below.
		mMultiSelectionController = MultiSelectionUtil
				.attachMultiSelectionController(
						(ListView) rootView.findViewById(android.R.id.list),
						(ActionBarActivity) getActivity(), this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMultiSelectionController != null) {
			// The controller is finished before the reference is dropped; the null reference makes
			// onSaveInstanceState skip saving its state once the view is gone.
			mMultiSelectionController.finish();
		}
		mMultiSelectionController = null;
	}

	@Override
	public void onResume() {
		MyLog.d(TAG, "onResume");
		super.onResume();
		// reload the list of messages
		updateList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		MyLog.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// retain the current checked item when re-creating
		outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, getListView()
				.getCheckedItemPosition());

		// save multi selection controller state
		if (mMultiSelectionController != null) {
			mMultiSelectionController.saveInstanceState(outState);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MyLog.d(TAG, "onListItemClick");
		super.onListItemClick(l, v, position, id);
		// The position indexes messages directly, which works because the adapter was built from
		// that same sorted list; the listener's boolean result is ignored.
		mOnMessageSelectedListener.onMessageSelected(messages.get(position));
	}

	private void onSelectionCleared() {
		MyLog.d(TAG, "onSelectionCleared");
		mOnMessageSelectedListener.onSelectionCleared();
		// Also unchecks the row in the list, so the list and the emptied details view agree.
		getListView().clearChoices();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.message_list_menu, menu);

		MenuItem mAddMessageMenuItem = menu.findItem(R.id.menu_add_message);
		// The add item is hidden on two-pane layouts and shown on single-pane ones.
		mAddMessageMenuItem.setVisible(!mIsTwoPaneLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_add_message:
			// After opening the detail screen, control still falls through to the superclass call,
			// so its result is what gets returned.
			MessageDetailActivity.callMe(getActivity());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
		// getData runs inside the loader: it reads all messages, then refreshes each non-null
		// contact from the contact table so the adapter can show its name and picture.
		ListLoader<Message> listLoader = new ListLoader<Message>(getActivity()) {
			@Override
			protected List<Message> getData() {
				try {
					List<Message> messages = DatabaseHelper
							.getHelper(getActivity()).getMessageDao()
							.queryForAll();
					Dao<Contact, String> contactDao = DatabaseHelper
							.getHelper(getActivity()).getContactDao();
					for (Message msg : messages) {
						if (msg.getContact() != null) {
							contactDao.refresh(msg.getContact());
						}
					}
					return messages;
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Reached only after an SQLException, so the loader delivers null.
				return null;
			}
		};
		return listLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
		// After a database error the loader delivers null; the list then shows no rows.
		messages = data != null ? data : new ArrayList<Message>();
		// Sorting uses Message's natural order and happens before the adapter is created, so list
		// rows and positions in messages line up.
		Collections.sort(messages);
		mAdapter = new MessageAdapter(getActivity(),
				R.layout.item_message_list, messages);
		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Example: a saved position of 2 sends the third message to the listener and checks row 2.
		// The reset to -1 makes every later load, from onResume or after a delete, clear the
		// details view instead.
		if (mIsTwoPaneLayout) {
			if (data != null && mSelectedItem > -1) {
				// we are on two-pane layout mode, reselect the previously
				// selected item when loading
				mOnMessageSelectedListener.onMessageSelected(data
						.get(mSelectedItem));
				getListView().setItemChecked(mSelectedItem, true);
			} else {
				// clear details panel
				onSelectionCleared();
			}
			// make sure that the next load won't reselect the previously
			// selected item
			mSelectedItem = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Message>> loader) {
	}

	public void updateList() {
		MyLog.d(TAG, "updateList");
		// Restarting loader 0 discards the previous result and runs getData again; onResume and
		// the delete confirmation both use it.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = true;
		// The positions are read before the action mode is finished, and the final list is kept
		// for the confirmation callback that runs later.
		final List<Integer> checkedPositions = getCheckedPositions();

		mode.finish();
		switch (item.getItemId()) {
		case R.id.menu_delete_message:

			YesOrNoDialog.OnYesClickListener onYesClickListener = new YesOrNoDialog.OnYesClickListener() {
				@Override
				public void onYesClick() {
					// Positions are mapped to messages from the list as it was when the dialog
					// opened, and all of them are deleted in one DAO call.
					List<Message> messagesToDelete = new ArrayList<Message>();
					for (int position : checkedPositions)
						messagesToDelete.add(messages.get(position));
					try {
						DatabaseHelper.getHelper(getActivity())
								.getMessageDao().delete(messagesToDelete);

					} catch (SQLException e) {
						e.printStackTrace();
					}

					// Runs even after an SQLException, so the list always reloads from the
					// database.
					updateList();

				}
			};

			// The count picks the plural form and is also the format argument; with 3 rows checked
			// the dialog shows the plural text for 3.
			new YesOrNoDialog(getResources().getQuantityString(
					R.plurals.dialog_delete_message, checkedPositions.size(),
					checkedPositions.size()), onYesClickListener).show(
					getFragmentManager(), "delete_multiple_messages");

			break;
		default:
			MyLog.d(TAG, "CAB unknown selection=" + item.getItemId());
			// Returning false reports this menu item as not handled.
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// this method gets called whenever a multi-selection gets started
		// inflate the menu with selection operations
		mode.getMenuInflater().inflate(R.menu.context_menu_message_list, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {

		// The title is recounted from the ListView on every change instead of being updated by
		// one, so it always shows the current number of checked rows.
		int numSelectedItems = getCheckedPositions().size();
		mode.setTitle(numSelectedItems + "");
	}

	/**
	 * Keeps only keys whose value is true, because the sparse array can also hold entries for rows
	 * that were unchecked; a missing ListView gives an empty list.
	 */
	private List<Integer> getCheckedPositions() {
		List<Integer> checkedSessionPositions = new ArrayList<Integer>();
		ListView listView = getListView();
		if (listView == null)
			return checkedSessionPositions;

		SparseBooleanArray checkedPositionsBool = listView
				.getCheckedItemPositions();
		for (int i = 0; i < checkedPositionsBool.size(); ++i) {
			if (checkedPositionsBool.valueAt(i)) {
				checkedSessionPositions.add(checkedPositionsBool.keyAt(i));
			}
		}

		return checkedSessionPositions;
	}

	private class MessageAdapter extends ArrayAdapter<Message> {
		/**
		 * One time and one date formatter per adapter, shared by every row it binds.
		 */
		private final DateFormat tf = DateFormat
				.getTimeInstance(DateFormat.SHORT);
		private final DateFormat df = DateFormat.getDateInstance();
		private final LayoutInflater mInflater;

		public MessageAdapter(Context context, int textViewResourceId,
				List<Message> items) {
			super(context, textViewResourceId, items);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Row views are looked up once and stored in the row's tag, so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder {
			ImageView messagePhoto;
			TextView messageContact;
			TextView messageContent;
			TextView messageTime;
			TextView messageDate;
			ImageView messageStatus;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View itemLayout = convertView;
			Message message = getItem(position);

			// A null convertView means a new row must be inflated; otherwise the recycled row's
			// holder is reused and every field is overwritten below.
			if (itemLayout == null) {
				itemLayout = mInflater.inflate(R.layout.item_message_list, null);

				holder = new ViewHolder();
				holder.messagePhoto = (ImageView) itemLayout
						.findViewById(R.id.messagePhoto);
				holder.messageContact = (TextView) itemLayout
						.findViewById(R.id.messageContact);
				holder.messageContent = (TextView) itemLayout
						.findViewById(R.id.messageContent);
				holder.messageTime = (TextView) itemLayout
						.findViewById(R.id.messageTime);
				holder.messageDate = (TextView) itemLayout
						.findViewById(R.id.messageDate);
				holder.messageStatus = (ImageView) itemLayout
						.findViewById(R.id.messageStatus);
				itemLayout.setTag(holder);
			} else {
				holder = (ViewHolder) itemLayout.getTag();
			}

			// With no contact the row shows the launcher icon and an empty name; a contact without
			// a picture URI gets the default contact image.
			if (message.getContact() != null) {
				holder.messageContact.setText(message.getContact().getName());
				if (message.getContact().getPictureUri() != null) {
					holder.messagePhoto.setImageURI(Uri.parse(message
							.getContact().getPictureUri()));
				} else {
					holder.messagePhoto
							.setImageResource(R.drawable.ic_contact_picture_holo_light);
				}
			} else {
				holder.messagePhoto.setImageResource(R.drawable.ic_launcher);
				holder.messageContact.setText("");
			}

			holder.messageContent.setText(message.getText());
			if (message.getDate() != null) {
				holder.messageTime.setText(tf.format(message.getDate()));
				holder.messageDate.setText(df.format(message.getDate()));
			} else {
				holder.messageTime.setText("");
				holder.messageDate.setText("");
			}

			// A sent message gets the received icon; an unsent one whose date has passed gets the
			// red waiting icon; an unsent one with no date or a future date gets the gray waiting
			// icon.
			int statusRes;
			if (message.isSent()) {
				statusRes = R.drawable.msg_status_server_receive;
			} else if (message.getDate() != null
					&& message.getDate().before(new Date())) {
				statusRes = R.drawable.msg_status_red_waiting;
			} else {
				statusRes = R.drawable.msg_status_gray_waiting;
			}

			holder.messageStatus.setImageResource(statusRes);

			return itemLayout;
		}
	}
}
