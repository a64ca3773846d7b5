/*
 * Builds the home screen in onCreate: it restores the signed-in uid from the preferences into
 * AppConstants.UID, writes the stored push token to user/<uid>/fcmtoken, and fills the chat list
 * through ChatListAdapter. The layout's click handlers then drive the screen. tab_onClick swaps
 * the chat list, the group fragment and the contact fragment in and out of one container. The
 * other handlers pass the floating button to the group fragment, open the profile, or open a chat
 * from the tags a contact row carries. The field current records which fragment is on screen, so
 * each tab switch can detach it before showing the next.
 */
package com.dalsano.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.data.AppConstants;
import com.dalsano.app.ui.ChatListAdapter;
import com.dalsano.app.ui.ContactListFragment;
import com.dalsano.app.ui.GroupFragment;
import com.dalsano.app.ui.UserProfile;
import com.dalsano.app.ui2.BaseActivity;
import com.dalsano.app.ui2.PrefsManager;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Home screen after the PIN: the chat list, the groups and the contacts, one at a time under the
 * tabs. The fragments are detached rather than removed, so they are destroyed only with this screen.
 */
public class MainActivity extends BaseActivity {
    public static Context context;
    private RecyclerView recyclerChatList;
    private View container, addGroupBox;
    private GroupFragment groupFragment = new GroupFragment();
    private ContactListFragment contactFragment = new ContactListFragment();
    /**
     * The fragment on screen, or null while the chat list shows; tab_onClick reads it to know what
     * to detach.
     */
    private Fragment current;
    PrefsManager savePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        savePref = new PrefsManager(this);
        // A returning user arrives through Splash and Passcode, so the uid comes from the preferences.
        AppConstants.UID = savePref.getUID();
        // Must come after the UID assignment, because the path is built from AppConstants.UID.
        FirebaseDatabase.getInstance().getReference().child("user/" + AppConstants.UID + "/fcmtoken").setValue(savePref.getToken());

        container = findViewById(R.id.container);
        addGroupBox = findViewById(R.id.addGroupBox);
        recyclerChatList = findViewById(R.id.recyclerChatList);
        recyclerChatList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter loads its rows asynchronously for the uid given here.
        recyclerChatList.setAdapter(new ChatListAdapter(this, AppConstants.UID));
    }

    /**
     * Any view other than the groups and contacts tabs selects the chat list, with next as null.
     * Example: the first tap on tabGroups adds groupFragment; a tap on tabContacts then detaches
     * it and adds contactFragment; tapping groups again reattaches the detached groupFragment
     * instead of adding it a second time.
     */
    public void tab_onClick(View v) {
        Fragment next = v.getId() == R.id.tabGroups ? groupFragment : v.getId() == R.id.tabContacts ? contactFragment : null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current != null)
            transaction.detach(current);
        if (next != null && (next.isAdded() || next.isDetached()))
            transaction.attach(next);
        else if (next != null)
            transaction.add(R.id.container, next);
        // commitNow applies the detach and attach at once, so the isAdded and isDetached checks on
        // the next tap already see this state.
        transaction.commitNow();
        current = next;
        // Only one of the chat list and the container is visible at a time, and the add-group box
        // shows only on the groups tab.
        recyclerChatList.setVisibility(next == null ? View.VISIBLE : View.GONE);
        container.setVisibility(next == null ? View.GONE : View.VISIBLE);
        addGroupBox.setVisibility(next == groupFragment ? View.VISIBLE : View.GONE);
    }

    public void onClickFloatButton(View v) {
        // Delegates the floating button to the handler that groupFragment holds, given this
        // activity.
        groupFragment.onClickFloatButton.getInstance(this).onClick(v);
    }

    public void profile_onClick(View v) {
        startActivity(new Intent(this, UserProfile.class));
    }

    // A contact row (activity_contact_display) calls this through android:onClick.
    public void contact_onClick(View v) {
        // The row stores the friend's id, room id and email as keyed tags on the name view, and
        // the avatar string as the icon's plain tag; each is cast to String here.
        TextView textNameFriend = v.findViewById(R.id.usrname);
        ChatListAdapter.openChat(this, textNameFriend.getText().toString(),
                (String) textNameFriend.getTag(R.string.friend_id),
                (String) textNameFriend.getTag(R.string.friend_room_id),
                (String) textNameFriend.getTag(R.string.friend_email),
                (String) v.findViewById(R.id.usricon).getTag());
    }
}
