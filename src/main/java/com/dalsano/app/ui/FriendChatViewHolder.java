/*
 * Holds the views of one message row on the friend side: text, image, contact, file and location
 * content, plus a sender name and a timestamp. The constructor finds each view by id once and
 * exposes it as a public field, so an adapter can fill or toggle the fields directly whenever
 * RecyclerView rebinds this holder to another message.
 */
package com.dalsano.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

class FriendChatViewHolder extends RecyclerView.ViewHolder {
    public TextView txtContent;
    public CircleImageView avata;
    public LinearLayout chatcontact;
    public LinearLayout chatfile;
    public TextView cnameContent;
    public TextView cnumContent;
    public ImageView contactdownlode;
    public ImageView filedownlode;
    public TextView fileContent;
    public ImageView imgContent;
    public TextView locContent;
    public TextView groupMsgSender;
    public TextView timestf;

    /**
     * Every lookup searches only itemView, and any id missing from that layout leaves its field
     * null.
     */
    public FriendChatViewHolder(View itemView) {
        super(itemView);
        txtContent = itemView.findViewById(R.id.textContentFriend);
        // groupMsgSender is read from the groupFriendName id, not from an id named after the
        // field.
        groupMsgSender = itemView.findViewById(R.id.groupFriendName);
        // avata comes from R.id.imageView3, while the user-side holder reads R.id.imageView2, so
        // the two rows need different layouts.
        avata = itemView.findViewById(R.id.imageView3);
        chatcontact = itemView.findViewById(R.id.chatcontactfriend);
        chatfile = itemView.findViewById(R.id.chatfilefriend);
        contactdownlode = itemView.findViewById(R.id.contactdownlodefriend);
        filedownlode = itemView.findViewById(R.id.filedownlodefriend);
        imgContent = itemView.findViewById(R.id.imgContentFriend);
        cnameContent = itemView.findViewById(R.id.cnameContentFriend);
        cnumContent = itemView.findViewById(R.id.cnumContentFriend);
        fileContent = itemView.findViewById(R.id.fileContentFriend);
        locContent = itemView.findViewById(R.id.locContentFriend);
        timestf = itemView.findViewById(R.id.timestamp_frd);
    }
}
