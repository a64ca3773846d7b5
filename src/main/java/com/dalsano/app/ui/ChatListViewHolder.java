/*
 * Holds the views of one chat list row so an adapter can set its name, message, time and badge
 * text without searching the row again. The constructor finds all five views by id once and also
 * keeps the passed Context.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

class ChatListViewHolder extends RecyclerView.ViewHolder {
    public CircleImageView avata;
    public TextView txtName;
    public TextView txtMessage;
    public TextView txtTime;
    public TextView txtBadge;

    private Context context;
    /**
     * itemView must be inflated from a layout that defines every id used here, because
     * findViewById returns null for any id the layout lacks.
     */
    ChatListViewHolder(Context ctx, View itemView) {
        super(itemView);

        avata = itemView.findViewById(R.id.icon_avata);
        txtName = itemView.findViewById(R.id.txtName);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtMessage = itemView.findViewById(R.id.txtMessage);
        txtBadge = itemView.findViewById(R.id.txtBadge);
        context = ctx;
    }
}
