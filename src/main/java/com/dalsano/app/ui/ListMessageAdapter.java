/*
 * Feeds a chat's messages from a MessageStore into two row layouts, choosing the layout by whether
 * the current user sent the message. The user's rows always show the user's avatar, decoded once
 * in the constructor. Other rows get the sender's name and avatar from GroupListAdapter.listFriend
 * in a group chat, or a bitmap from ChatActivity.bitmapAvataFriend in a one-to-one chat. The
 * matching source must therefore be filled before rows bind.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.ChatMessage;
import com.dalsano.app.model.MessageStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's own messages in UserChatViewHolder rows, everyone else's in FriendChatViewHolder rows.
 */
class ListMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_USER_MESSAGE = 0;
    private static final int VIEW_TYPE_FRIEND_MESSAGE = 1;
    private Context context;
    private MessageStore messageStore;
    private boolean isGroup;
    private Bitmap userAvata;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public ListMessageAdapter(Context context, MessageStore messageStore, boolean isGroup) {
        this.context = context;
        this.messageStore = messageStore;
        this.isGroup = isGroup;
        // Decoded once here rather than per row, since every own-message row shows the same
        // picture.
        userAvata = ChatListAdapter.decodeAvata(context, AccountManager.getInstance(context).getUserInfo().avata);
    }

    @Override
    public int getItemViewType(int position) {
        // A message whose idSender is null or any other uid counts as a friend's message.
        return AppConstants.UID.equals(messageStore.getListMessageData().get(position).idSender) ? VIEW_TYPE_USER_MESSAGE : VIEW_TYPE_FRIEND_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_USER_MESSAGE)
            return new UserChatViewHolder(LayoutInflater.from(context).inflate(R.layout.rc_item_message_user, parent, false));
        return new FriendChatViewHolder(LayoutInflater.from(context).inflate(R.layout.rc_item_message_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messageStore.getListMessageData().get(position);
        // Formatted as 24-hour HH:mm in the default time zone; the date is dropped, so messages
        // from different days can show the same time.
        String time = timeFormat.format(new Date(message.timestamp));
        if (holder instanceof UserChatViewHolder) {
            ((UserChatViewHolder) holder).txtContent.setText(message.text);
            ((UserChatViewHolder) holder).timest.setText(time);
            ((UserChatViewHolder) holder).avata.setImageBitmap(userAvata);
            return;
        }
        FriendChatViewHolder friendHolder = (FriendChatViewHolder) holder;
        friendHolder.txtContent.setText(message.text);
        friendHolder.timestf.setText(time);
        // In a group several people send, so each row looks up its own sender's name and avatar,
        // and the avatar is decoded again every time the row binds.
        if (isGroup) {
            friendHolder.groupMsgSender.setVisibility(View.VISIBLE);
            friendHolder.groupMsgSender.setText(GroupListAdapter.listFriend.getNameByUid(message.idSender));
            friendHolder.avata.setImageBitmap(ChatListAdapter.decodeAvata(context, GroupListAdapter.listFriend.getAvataById(message.idSender)));
        } else {
            // Keyed by sender id; a sender missing from the map yields a null bitmap, which leaves
            // the image empty.
            friendHolder.avata.setImageBitmap(ChatActivity.bitmapAvataFriend.get(message.idSender));
        }
    }

    @Override
    public int getItemCount() {
        return messageStore.getListMessageData().size();
    }
}
