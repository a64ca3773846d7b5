/*
 * Holds the views of one message row on the user side: text, image, contact, two file containers,
 * location, an ack image and a timestamp. The constructor finds each view by id once and exposes
 * it as a public field, so an adapter can set it directly when RecyclerView reuses the holder.
 */
package com.dalsano.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

class UserChatViewHolder extends RecyclerView.ViewHolder {
    public TextView txtContent;
    public CircleImageView avata;
    public LinearLayout layout1;
    public LinearLayout chatfile;
    /**
     * chatfile1, filedownlode1 and fileContent1 form a second file group whose ids end in 1,
     * alongside chatfile, filedownlode and fileContent.
     */
    public LinearLayout chatfile1;
    public LinearLayout chatcontact;
    public TextView cnameContent;
    public TextView cnumContent;
    public ImageView contactdownlode;
    public ImageView filedownlode;
    public ImageView filedownlode1;
    public TextView fileContent;
    public TextView fileContent1;
    public ImageView imgContent;
    public TextView locContent;
    /**
     * ack has no matching field in FriendChatViewHolder.
     */
    public ImageView ack;
    public TextView timest;

    public UserChatViewHolder(View itemView) {
        super(itemView);
        layout1 = itemView.findViewById(R.id.layout1);
        txtContent = itemView.findViewById(R.id.textContentUser);
        avata = itemView.findViewById(R.id.imageView2);
        chatfile = itemView.findViewById(R.id.chatfileuser);
        chatfile1 = itemView.findViewById(R.id.chatfileuser1);
        chatcontact = itemView.findViewById(R.id.chatcontactuser);
        contactdownlode = itemView.findViewById(R.id.contactdownlodeuser);
        filedownlode = itemView.findViewById(R.id.filedownlodeuser);
        filedownlode1 = itemView.findViewById(R.id.filedownlodeuser1);
        imgContent = itemView.findViewById(R.id.imgContentUser);
        cnameContent = itemView.findViewById(R.id.cnameContentUser);
        cnumContent = itemView.findViewById(R.id.cnumContentUser);
        fileContent = itemView.findViewById(R.id.fileContentUser);
        fileContent1 = itemView.findViewById(R.id.fileContentUser1);
        // This id is spelled locContentuser with a lowercase u, unlike the other User ids, and
        // resource ids are case-sensitive, so the layout must use exactly this spelling.
        locContent = itemView.findViewById(R.id.locContentuser);
        ack = itemView.findViewById(R.id.ack);
        timest = itemView.findViewById(R.id.timestamp_usr);

    }
}
