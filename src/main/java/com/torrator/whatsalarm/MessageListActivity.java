package com.torrator.whatsalarm;

import android.os.Bundle;

import com.torrator.whatsalarm.db.entities.Message;
import com.torrator.whatsalarm.utils.BaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * An activity representing a list of Messages. This activity has different presentations for handset and tablet-size devices. On handsets, the
 * activity presents a list of items, which when touched, lead to a {@link MessageDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link MessageListFragment} and the item details (if present) is a
 * {@link MessageDetailFragment}.
 * <p>
 */
public class MessageListActivity extends BaseActivity implements MessageListFragment.OnMessageInteractionListener,
        MessageDetailFragment.OnMessageInteractionListener {
    
    private static final String TAG = MessageListActivity.class.getSimpleName();
    
    private boolean isTwoPaneLayout;
    private MessageListFragment mMessageListFragment;
    private MessageDetailFragment mMessageDetailFragment;
    private AdView mAdView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_messages);
        
        // The layout resources decide this: when has_two_panes is true, the layout also contains
        // the message_detail fragment.
        isTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
        
        // Get fragments
        mMessageListFragment = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.message_list);
        if (isTwoPaneLayout) {
            mMessageDetailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentById(R.id.message_detail);
        }
        
        // Create an ad.
        mAdView = (AdView) findViewById(R.id.adView);
        
        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(getString(R.string.TEST_DEVICE_ID_NEXUS4))
                .build();
        
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        
    }
    
    @Override
    public boolean onMessageSelected(Message message) {
        
        // Returns true only when the selection is shown in place; on handsets the detail activity
        // opens and false is returned.
        if (isTwoPaneLayout && mMessageDetailFragment != null) {
            
            // If we're already displaying the detail fragment then update it
            mMessageDetailFragment.setMessage(message);
            
            return true; // handled
            
        } else {
            // Otherwise we need to open a new MessageDetailActivity passing selected message as a parameter
            MessageDetailActivity.callMe(this, message);
            
        }
        return false;
    }
    
    @Override
    public void onPause() {
        // The ad view follows the activity lifecycle: it pauses before super.onPause, resumes
        // after super.onResume, and is destroyed before super.onDestroy.
        mAdView.pause();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }
    
    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }
    
    @Override
    public void onSelectionCleared() {
        if (isTwoPaneLayout && mMessageDetailFragment != null) {
            // Passing null resets the detail pane to a new, empty message.
            mMessageDetailFragment.setMessage(null);
        }
    }
    
    @Override
    public void onMessageModified(Message message) {
        // Both the save and delete paths end here, so the list is always refreshed after a change.
        mMessageListFragment.updateList();
    }
}
