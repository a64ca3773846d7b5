/*
 * Shows a list of chat rooms as rows holding a contact's name, status and a rounded avatar image.
 * The adapter keeps the list passed to its constructor without copying it, and reads it on each
 * count and bind. RecyclerView calls onCreateViewHolder to inflate a row and cache its views, then
 * onBindViewHolder to fill them for a position. Besides the visible text, each row stores the raw
 * avatar string and the friend's id, room id and email as view tags.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;
import com.dalsano.app.model.ChatRoom;
import com.dalsano.app.ui2.ImageUtils;

import java.util.ArrayList;

class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * Shared with the caller, so changes made through either reference are what getItemCount and
     * onBindViewHolder see.
     */
    private ArrayList <ChatRoom> contact;

    public ContactAdapter(Context context, ArrayList<ChatRoom>contact_){

        this.context =context;

        this.contact = contact_;

    }

    // Decodes the avatar: the bundled default image for "default", otherwise a Base64-encoded bitmap.
    private Bitmap decodeAvata(String tmp)
    {

        Bitmap bm = null;

        // Any failure gives null: a null string throws on equals, malformed Base64 makes decode
        // throw, and decodeByteArray returns null for bytes that are not an image.
        try {
            Resources res = context.getResources();

            if (tmp.equals("default")) {
                bm = BitmapFactory.decodeResource(res, R.drawable.default_avata);


            } else {

                byte[] newtmp = Base64.decode(tmp, Base64.DEFAULT);
                bm = BitmapFactory.decodeByteArray(newtmp, 0, newtmp.length);
            }

        }
        catch (Exception e ){
            return null;

        }
        return bm;

    }

    @Override
    public int getItemCount() {
        return contact.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        String n = contact.get(position).Name;
        String d = contact.get(position).dpBase64;
        String s = contact.get(position).Status;
        holder.usrname.setText(n);
        holder.usricon.setImageDrawable(ImageUtils.roundedImage(context, decodeAvata(d)));
        // Keeps the undecoded avatar string on the icon so it can be read back from the view
        // itself.
        holder.usricon.setTag(d);
        // The keyed setTag requires a resource id as its key, so string resource ids serve as keys
        // for the three friend values.
        holder.usrname.setTag(R.string.friend_id ,contact.get(position).id);
        holder.usrname.setTag(R.string.friend_room_id ,contact.get(position).room_id);
        holder.usrname.setTag(R.string.friend_email, contact.get(position).friend_email);
        holder.usrstatus.setText(s);


    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_contact_display, parent, false);
        return new ContactViewHolder(view);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        ImageView usricon;
        TextView usrname, usrstatus;

        public ContactViewHolder(View itemView) {
            super(itemView);

           // Looked up once per holder, so rebinding reuses these views instead of searching the
           // row again.
           usricon= itemView.findViewById(R.id.usricon);
           usrname= itemView.findViewById(R.id.usrname);
            usrstatus =itemView.findViewById(R.id.usrstatus);
        }
    }
}
