/*
 * Listens to message/<roomId> with a child listener that appends each message, the existing ones
 * first and then new ones, to a MessageStore shown by ListMessageAdapter. It scrolls to each new
 * message and is removed in onDestroy. The intent extras choose the room, the title, the partner
 * id, and whether the room is a group. sendMessage pushes a ChatMessage under the same node, so
 * the sender's own message reaches the list through that same listener. Calls start
 * MakeCallActivity with the partner's details, and the title opens a profile or, for a group,
 * GroupDetails once the admin has been read.
 */
package com.dalsano.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.ChatMessage;
import com.dalsano.app.model.MessageStore;
import com.dalsano.app.ui.videocall.MakeCallActivity;
import com.dalsano.app.ui2.BaseActivity;
import com.dalsano.app.ui2.PrefsManager;

import java.util.HashMap;

/**
 * The conversation of one room, message/<roomId>: with a friend ("Chat") or a group ("Group").
 */
public class ChatActivity extends BaseActivity {
    /**
     * ChatListAdapter.openChat fills this with the partner's decoded avatar, keyed by friend id,
     * just before starting this screen.
     */
    public static HashMap<String, Bitmap> bitmapAvataFriend;
    private RecyclerView recyclerChat;
    private ListMessageAdapter adapter;
    private MessageStore messageStore = new MessageStore();
    private EditText editWriteMessage;
    private DatabaseReference messageDB;
    private String friendName, friendId, roomId;
    private boolean isGroup;

    /**
     * Only additions are handled; edits and deletions on the server leave the shown list
     * unchanged.
     */
    private ChildEventListener messageListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            messageStore.getListMessageData().add(dataSnapshot.getValue(ChatMessage.class));
            // The new message is last, so its index is size minus one; the fifth message, for
            // example, is at 4.
            int last = messageStore.getListMessageData().size() - 1;
            adapter.notifyItemInserted(last);
            recyclerChat.scrollToPosition(last);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Intent intent = getIntent();
        friendName = intent.getStringExtra(AppConstants.INTENT_KEY_CHAT_FRIEND);
        // The partner id comes from the plain String extra "friendidd"; the list under
        // INTENT_KEY_CHAT_ID is not read here.
        friendId = intent.getStringExtra("friendidd");
        roomId = intent.getStringExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID);
        // Any value other than exactly "Group", including a missing extra, means a one-to-one
        // chat.
        isGroup = "Group".equals(intent.getStringExtra("GroupOrChat"));

        ((TextView) findViewById(R.id.txtChatName)).setText(friendName);
        // Calls go to one person, so a group has none.
        if (isGroup)
            findViewById(R.id.callButtons).setVisibility(View.GONE);
        editWriteMessage = findViewById(R.id.editWriteMessage);
        recyclerChat = findViewById(R.id.recyclerChat);
        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the same MessageStore that the listener fills, so the inserted
        // positions match.
        adapter = new ListMessageAdapter(this, messageStore, isGroup);
        recyclerChat.setAdapter(adapter);

        // Attached only after the adapter exists, because onChildAdded notifies it.
        messageDB = FirebaseDatabase.getInstance().getReference().child("message").child(roomId);
        messageDB.addChildEventListener(messageListener);
    }

    @Override
    protected void onDestroy() {
        // Without this, the listener would go on receiving messages and holding this activity
        // after it closes.
        messageDB.removeEventListener(messageListener);
        super.onDestroy();
    }

    public void sendMessage(View view) {
        String content = editWriteMessage.getText().toString().trim();
        // Text that is empty after trimming sends nothing and leaves the field as it is.
        if (content.length() > 0) {
            editWriteMessage.setText("");
            ChatMessage newMessage = new ChatMessage();
            newMessage.text = content;
            newMessage.idSender = AppConstants.UID;
            // A group's messages are addressed to the group, whose id is the room id.
            newMessage.idReceiver = isGroup ? roomId : friendId;
            // The device clock in milliseconds; the push key, not this value, sets the order in
            // which onChildAdded delivers messages.
            newMessage.timestamp = System.currentTimeMillis();
            // No local add is needed, because the pushed message comes back through
            // messageListener.
            messageDB.push().setValue(newMessage);
        }
    }

    public void audioCall(View view) {
        makeCall("audio");
    }

    public void videoCall(View view) {
        makeCall("video");
    }

    /**
     * The caller's name comes from the preferences, and "type" "out" marks the call as outgoing.
     */
    private void makeCall(String calltype) {
        Intent intent = new Intent(this, MakeCallActivity.class);
        intent.putExtra("username", new PrefsManager(this).getName());
        intent.putExtra("myid", AppConstants.UID);
        intent.putExtra("friendname", friendName);
        intent.putExtra("fdid", friendId);
        intent.putExtra("roomid", roomId);
        intent.putExtra("calltype", calltype);
        intent.putExtra("type", "out");
        startActivity(intent);
    }

    // The title opens the friend's profile, or the group's members with its admin.
    public void openProfile(View view) {
        if (!isGroup) {
            startActivity(new Intent(this, fndProfile.class).putExtra("fdid", friendId).putExtra("roomid", roomId));
            return;
        }
        // Reads group/<roomId>/groupInfo/admin once, since a group's id is its room id.
        FirebaseDatabase.getInstance().getReference().child("group").child(roomId).child("groupInfo").child("admin").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Copies GroupListAdapter's static list into AppConstants.listFriend2 right before
                // GroupDetails opens.
                AppConstants.listFriend2 = GroupListAdapter.listFriend;
                // A missing admin node gives a null admin extra.
                startActivity(new Intent(ChatActivity.this, GroupDetails.class).putExtra("grpName", friendName).putExtra("admin", (String) dataSnapshot.getValue()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
