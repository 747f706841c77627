package com.torrator.whatsalarm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;

import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.BaseActivity;

/**
 * An activity representing a single Message detail screen. This activity is only used on handset devices. On tablet-size devices, item details
 * are presented side-by-side with a list of items in a {@link MessageListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than a {@link MessageDetailFragment}.
 */
public class MessageDetailActivity extends BaseActivity implements MessageDetailFragment.OnMessageInteractionListener {
    
    /**
     * Also the tag that onCreate looks up, so a recreated activity reuses the restored detail
     * fragment instead of adding a second one.
     */
    private static final String TAG = MessageDetailActivity.class.getSimpleName();
    private static final String MESSAGE = "message";
    
    private MessageDetailFragment mMessageDetailFragment;
    private Message message;
    
    // module static methods
    public static void callMe(Context context) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        context.startActivity(intent);
    }
    
    // module static methods
    public static void callMe(Context context, Message message) {
        Intent intent = new Intent(context, MessageDetailActivity.class);
        intent.putExtra(MESSAGE, message);
        context.startActivity(intent);
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Show the Up button in the action bar.
        if (getIntent() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            // Null when the activity was started through callMe(Context), in which case the
            // fragment opens on a new, empty message.
            message = getIntent().getParcelableExtra(MESSAGE);
            
            // After a configuration change the fragment manager has already restored the fragment
            // under TAG, so a new one is created only on first launch.
            if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
                // Create the detail fragment and add it to the activity using a fragment transaction.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                mMessageDetailFragment = MessageDetailFragment.newInstance(message);
                // The fragment is added straight into the content container, because this activity
                // never calls setContentView.
                ft.add(getContentViewCompat(), mMessageDetailFragment, TAG);
                ft.commit();
            }
        } else {
            finish();
        }
    }
    
    /**
     * The message argument is not used; any save or delete returns to the parent list, which
     * reloads its data.
     */
    public void onMessageModified(Message message) {
        NavUtils.navigateUpFromSameTask(this);
    }
    
    /**
     * Get proper contentViewId to be used to generate detail fragment views. Another id is used for the content
     * view before API Level 14
     */
    public static int getContentViewCompat() {
        // On API 14 and later the action bar is native, so the content frame is
        // android.R.id.content; below that the compat action bar's own content id is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API >= 14
            return android.R.id.content;
        } else {
            // API < 14
            return R.id.action_bar_activity_content;
        }
    }
    
}
