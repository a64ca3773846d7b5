/*
 * Shows each group's name in a row and turns a click into a chain of Firebase single-value reads.
 * The first read is the user's friend/<uid> node, which maps each friend to the room of their
 * one-to-one chat. Then openGroup reads one user/<id> record per member. Loaded members collect in
 * the static listFriend, which ListMessageAdapter later reads to name and picture the senders of
 * group messages. ChatActivity starts only after the last member read returns. Long-pressing a row
 * builds a context menu whose items carry the row position back to GroupFragment.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.Friend;
import com.dalsano.app.model.FriendList;
import com.dalsano.app.model.GroupChat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per group. A click loads the members' user records, with the room of each friend's own
 * chat, into listFriend and opens the group chat; a long press offers delete, edit and leave,
 * which GroupFragment handles.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {
    /**
     * Shared across the app and replaced on every row click, so it holds the members of the group
     * opened last.
     */
    public static FriendList listFriend;
    private ArrayList<GroupChat> listGroup;
    private Context context;

    public GroupListAdapter(Context context, ArrayList<GroupChat> listGroup) {
        this.context = context;
        this.listGroup = listGroup;
    }

    // Reads one member per call, like GroupFragment.getGroupInfo; the chat opens after the last.
    // A member who is a friend gets the room of the user's own chat with them, from rooms.
    private void openGroup(final GroupChat group, final int index, final HashMap<String, String> rooms) {
        // An index equal to the member count ends the chain; a group with no members opens the
        // chat straight away with an empty id list.
        if (index == group.member.size()) {
            // Ids follow member order and leave out holes and members whose record was missing:
            // members [a, null, b] with no record for b give [a].
            ArrayList<CharSequence> idFriend = new ArrayList<>();
            for (Friend friend : listFriend.getListFriend())
                idFriend.add(friend.id);
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("GroupOrChat", "Group");
            intent.putExtra(AppConstants.INTENT_KEY_CHAT_FRIEND, group.groupInfo.get("name"));
            intent.putCharSequenceArrayListExtra(AppConstants.INTENT_KEY_CHAT_ID, idFriend);
            intent.putExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID, group.id);
            context.startActivity(intent);
        } else if (group.member.get(index) == null) {
            // A member who left leaves a hole in the member list.
            openGroup(group, index + 1, rooms);
        } else {
            // The read is a single-value read with no lasting listener, so later changes to that
            // user do not add them to listFriend again.
            FirebaseDatabase.getInstance().getReference().child("user/" + group.member.get(index)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Friend friend = dataSnapshot.getValue(Friend.class);
                    if (friend != null) {
                        // getValue does not fill the id from the key, so it is set from the node
                        // key before the room lookup that needs it.
                        friend.id = dataSnapshot.getKey();
                        // A member with no entry in rooms, such as one who is not the user's
                        // friend, gets a null room.
                        friend.idRoom = rooms.get(friend.id);
                        listFriend.getListFriend().add(friend);
                    }
                    // Called whether or not the record existed, so a deleted user does not stall
                    // the chain.
                    openGroup(group, index + 1, rooms);
                }

                // A cancelled read ends the chain here without opening the chat.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_item_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position) {
        holder.txtGroupName.setText(listGroup.get(position).groupInfo.get("name"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh list per click drops the members of the previously opened group before
                // this group's members are added.
                listFriend = new FriendList();
                // The position is read at click time, not captured at bind time, because a bound
                // row can move after later inserts or removals.
                final GroupChat group = listGroup.get(holder.getAdapterPosition());
                // friend/<uid> holds {friendId, roomId} per friend, as the chat list reads it.
                FirebaseDatabase.getInstance().getReference().child("friend/" + AppConstants.UID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        HashMap<String, String> rooms = new HashMap<>();
                        for (DataSnapshot node : dataSnapshot.getChildren()) {
                            // Each child is read as a map holding friendId and roomId strings; a
                            // child of another shape fails the cast.
                            HashMap<String, Object> ids = (HashMap<String, Object>) node.getValue();
                            rooms.put((String) ids.get("friendId"), (String) ids.get("roomId"));
                        }
                        // openGroup starts only once rooms is complete, so every member read can
                        // look up its room.
                        openGroup(group, 0, rooms);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(holder.txtGroupName.getText());
                // One Intent carries the row position, taken when the menu opens, for all three
                // items; GroupFragment reads it back under CONTEXT_MENU_KEY_INTENT_DATA_POS.
                Intent data = new Intent().putExtra(GroupFragment.CONTEXT_MENU_KEY_INTENT_DATA_POS, holder.getAdapterPosition());
                menu.add(Menu.NONE, GroupFragment.CONTEXT_MENU_DELETE, Menu.NONE, R.string.group_delete).setIntent(data);
                menu.add(Menu.NONE, GroupFragment.CONTEXT_MENU_EDIT, Menu.NONE, R.string.group_edit).setIntent(data);
                menu.add(Menu.NONE, GroupFragment.CONTEXT_MENU_LEAVE, Menu.NONE, R.string.group_leave).setIntent(data);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listGroup.size();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView txtGroupName;

        public GroupViewHolder(View itemView) {
            super(itemView);
            txtGroupName = itemView.findViewById(R.id.txtGroupName);
        }
    }
}
