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

/**
 * One row per group. A click loads the members' user records into listFriend and opens the group
 * chat; a long press offers delete, edit and leave, which GroupFragment handles.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {
    public static FriendList listFriend;
    private ArrayList<GroupChat> listGroup;
    private Context context;

    public GroupListAdapter(Context context, ArrayList<GroupChat> listGroup) {
        this.context = context;
        this.listGroup = listGroup;
    }

    // Reads one member per call, like GroupFragment.getGroupInfo; the chat opens after the last.
    private void openGroup(final GroupChat group, final int index) {
        if (index == group.member.size()) {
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
            openGroup(group, index + 1);
        } else {
            FirebaseDatabase.getInstance().getReference().child("user/" + group.member.get(index)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Friend friend = dataSnapshot.getValue(Friend.class);
                    if (friend != null) {
                        friend.id = dataSnapshot.getKey();
                        listFriend.getListFriend().add(friend);
                    }
                    openGroup(group, index + 1);
                }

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
                listFriend = new FriendList();
                openGroup(listGroup.get(holder.getAdapterPosition()), 0);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(holder.txtGroupName.getText());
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
