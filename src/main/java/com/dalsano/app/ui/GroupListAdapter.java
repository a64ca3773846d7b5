package com.dalsano.app.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.model.FriendList;
import com.dalsano.app.model.GroupChat;

import java.util.ArrayList;

// SKELETON: the groups issue (8) replaces this.
public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static FriendList listFriend;

    public GroupListAdapter(Context context, ArrayList<GroupChat> listGroup) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
