/*
 * Builds the list in three asynchronous steps. One read of friend/<uid> gives each friend's id and
 * room id, then one read of user/<id> per friend gives the profile. A lasting listener on
 * message/<roomId> then keeps that friend's last message and refreshes the whole list on every
 * change. Rows appear in the order the profile reads return, not the order in friend/<uid>. A
 * row's view type depends on its message timestamp, so a placeholder becomes a full row once a
 * first message arrives; openChat is also called from MainActivity's contact rows.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.ChatMessage;
import com.dalsano.app.model.Friend;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The user's conversations: one row per friend in friend/<uid>, showing the last message of
 * message/<roomId>. A friend with no message yet (timestamp 0) gets an empty placeholder row.
 */
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Placeholder rows are bare empty Views with no content bound.
     */
    private static final int VIEW_TYPE_CHAT = 0;
    private static final int VIEW_TYPE_PLACEHOLDER = 1;

    private Context context;
    /**
     * Filled from Firebase callbacks, so positions follow the order in which the reads return.
     */
    private ArrayList<Friend> listFriend = new ArrayList<>();

    public ChatListAdapter(Context context, String uid) {
        this.context = context;
        FirebaseDatabase.getInstance().getReference().child("friend/" + uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot node : dataSnapshot.getChildren()) {
                    // Each child of friend/<uid> is a map holding friendId and roomId.
                    HashMap<String, Object> ids = (HashMap<String, Object>) node.getValue();
                    getFriend((String) ids.get("friendId"), (String) ids.get("roomId"));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void getFriend(final String id, final String roomId) {
        FirebaseDatabase.getInstance().getReference().child("user/" + id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final Friend friend = dataSnapshot.getValue(Friend.class);
                // The id and room come from the friend entry, not from the user node.
                friend.id = id;
                friend.idRoom = roomId;
                // Added before any message is read; the row only appears once notifyDataSetChanged
                // runs in the message callback.
                listFriend.add(friend);
                // Message keys sort in sending order, so the last child is the newest message.
                FirebaseDatabase.getInstance().getReference().child("message/" + roomId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child overwrites the last, so the newest one remains; an empty room
                        // leaves friend.message as it was.
                        for (DataSnapshot message : dataSnapshot.getChildren())
                            friend.message = message.getValue(ChatMessage.class);
                        // Refreshes every row, because this friend's position in the list is not
                        // tracked.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    // "default" (or no avatar, or "" for an unknown sender) is the bundled image; any other value
    // is a Base64-encoded bitmap.
    static Bitmap decodeAvata(Context context, String avata) {
        if (avata == null || avata.isEmpty() || avata.equals(AppConstants.STR_DEFAULT_BASE64))
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avata);
        // Base64.decode throws IllegalArgumentException on text that is not valid Base64, and
        // decodeByteArray returns null for bytes that are not an image.
        byte[] imageAsBytes = Base64.decode(avata, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Opens the conversation with one friend, with the extras a member row of GroupDetails sends.
     */
    public static void openChat(Context context, String name, String idFriend, String idRoom, String email, String avata) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(AppConstants.INTENT_KEY_CHAT_FRIEND, name);
        intent.putExtra("GroupOrChat", "Chat");
        // The id also travels as a one-element CharSequence list under INTENT_KEY_CHAT_ID, next to
        // the plain "friendidd" string.
        ArrayList<CharSequence> idFriendList = new ArrayList<>();
        idFriendList.add(idFriend);
        intent.putCharSequenceArrayListExtra(AppConstants.INTENT_KEY_CHAT_ID, idFriendList);
        intent.putExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID, idRoom);
        intent.putExtra("friendemail", email);
        intent.putExtra("friendidd", idFriend);
        // Replaced on each call, so the map holds only this friend's avatar when ChatActivity
        // starts.
        ChatActivity.bitmapAvataFriend = new HashMap<>();
        ChatActivity.bitmapAvataFriend.put(idFriend, decodeAvata(context, avata));
        context.startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a last message with timestamp 0 gives type 1, the placeholder, and any other
        // timestamp gives 0.
        return listFriend.get(position).message.timestamp == 0 ? VIEW_TYPE_PLACEHOLDER : VIEW_TYPE_CHAT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PLACEHOLDER)
            return new PlaceholderViewHolder(new View(parent.getContext()));
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_item_chat_list, parent, false);
        return new ChatListViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholders have nothing to bind.
        if (holder instanceof PlaceholderViewHolder)
            return;
        final Friend friend = listFriend.get(position);
        ChatListViewHolder chatHolder = (ChatListViewHolder) holder;
        chatHolder.avata.setImageBitmap(decodeAvata(context, friend.avata));
        chatHolder.txtName.setText(friend.name);
        chatHolder.txtMessage.setText(friend.message.text);
        // Shows hours and minutes, then day/month/year, in local time; for example, a message sent
        // at 2:05 pm starts with "14:05".
        chatHolder.txtTime.setText(new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(friend.message.timestamp)));
        // Nothing counts unread messages, so the badge stays hidden.
        chatHolder.txtBadge.setVisibility(View.GONE);
        chatHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the friend captured at bind time, and a recycled view gets a new listener
                // with its new friend.
                openChat(context, friend.name, friend.id, friend.idRoom, friend.email, friend.avata);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Placeholder rows are counted too.
        return listFriend.size();
    }
}
