package com.torrator.whatsalarm.utils;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Multiple selection on a ListView through the support action mode: a long press starts the mode
 * and checks the row, a click while the mode is on checks or unchecks a row, and unchecking the
 * last row or ending the mode gives the list back its own choice mode and row clicks.
 */
public class MultiSelectionUtil {

    private static final String STATE_CHECKED_POSITIONS = "com.torrator.whatsalarm.CHECKED_POSITIONS";

    public static Controller attachMultiSelectionController(ListView listView, ActionBarActivity activity,
            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    /** The action mode callbacks, plus a call each time a row is checked or unchecked. */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static class Controller implements ActionMode.Callback, AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        private final ListView mListView;
        private final ActionBarActivity mActivity;
        private final MultiChoiceModeListener mListener;

        private ActionMode mActionMode;
        // the list's own click listener and choice mode, taken when the mode starts
        private AdapterView.OnItemClickListener mOldItemClickListener;
        private int mOldChoiceMode;

        private Controller(ListView listView, ActionBarActivity activity, MultiChoiceModeListener listener) {
            mListView = listView;
            mActivity = activity;
            mListener = listener;
            listView.setOnItemLongClickListener(this);
        }

        public void finish() {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }

        /** Keeps the checked rows while the mode is on. */
        public void saveInstanceState(Bundle outState) {
            if (mActionMode != null) {
                ArrayList<Integer> positions = new ArrayList<Integer>();
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        positions.add(checked.keyAt(i));
                    }
                }
                outState.putIntegerArrayList(STATE_CHECKED_POSITIONS, positions);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                return false;
            }
            mOldItemClickListener = mListView.getOnItemClickListener();
            mOldChoiceMode = mListView.getChoiceMode();
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setOnItemClickListener(this);
            mActionMode = mActivity.startSupportActionMode(this);
            mListView.setItemChecked(position, true);
            mListener.onItemCheckedStateChanged(mActionMode, position, id, true);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In multiple choice mode the list has already toggled the row.
            mListener.onItemCheckedStateChanged(mActionMode, position, id, mListView.isItemChecked(position));
            if (mListView.getCheckedItemCount() == 0) {
                mActionMode.finish();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return mListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mListener.onDestroyActionMode(mode);
            mActionMode = null;
            mListView.clearChoices();
            mListView.setChoiceMode(mOldChoiceMode);
            mListView.setOnItemClickListener(mOldItemClickListener);
            mListView.requestLayout();
        }
    }
}
