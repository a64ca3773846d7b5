/*
 * Binds a list of Friend members to rows of the contact layout, each showing an avatar, a name, a
 * status and an admin marker. The current user's row shows "You". A member named "unknown" shows
 * their mobile number with the default avatar and an empty status, and everyone else shows their
 * own name, avatar and status. The row whose id equals the admin id passed to the constructor
 * shows the userlevel view.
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

import com.google.firebase.auth.FirebaseAuth;
import com.dalsano.app.R;
import com.dalsano.app.model.Friend;
import com.dalsano.app.ui2.ImageUtils;

import java.util.ArrayList;

class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
    private ArrayList<Friend> members;
    private Context context;
    /**
     * Compared with each member's id; the userlevel view is visible only on a match.
     */
    private String admin="";

    public MemberAdapter(Context context, ArrayList<Friend> listFriend, String admin){
        this.context=context;
        this.members=listFriend;
        this.admin=admin;
    }
    /**
     * "default" selects the built-in drawable; any other string is Base64-decoded into image
     * bytes. Any exception returns null, and BitmapFactory also returns null for bytes it cannot
     * decode; either null is passed on to roundedImage.
     */
    private Bitmap decodeAvata(String avata){
        try {
            Bitmap bitmap;
            Resources res=context.getResources();
            if(avata.equals("default"))
                bitmap= BitmapFactory.decodeResource(res, R.drawable.default_avata);
            else {
                byte[] decodedString = Base64.decode(avata, Base64.DEFAULT);
                bitmap= BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
            return bitmap;

        }catch (Exception ex){
            return null;
        }
    }
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView usricon;
        TextView usrname;
        TextView usrstatus,userlevel;
        public MemberViewHolder(View view) {
            super(view);
            this.usricon=view.findViewById(R.id.usricon);
            this.usrname=view.findViewById(R.id.usrname);
            this.usrstatus=view.findViewById(R.id.usrstatus);
            this.userlevel=view.findViewById(R.id.usrlevel);
        }
    }
    @Override
    public int getItemCount() {
        return members.size();
    }
    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        String fname=members.get(position).name;
        String avata="default";
        String status="";

        // FirebaseAuth gives null here when no user is signed in, and then the first branch never
        // matches.
        String uid=FirebaseAuth.getInstance().getUid();
        if(members.get(position).id!=null&&members.get(position).id.equals(uid)){
            avata=members.get(position).avata;
            status=members.get(position).status.text;
            fname="You";
        }
        else if(fname.equals("unknown")){
            fname=members.get(position).mobile;
        }else{
            fname=members.get(position).name;
            avata=members.get(position).avata;
            status=members.get(position).status.text;
        }
        // Views are recycled, so visibility is set both ways on every bind.
        if(members.get(position).id!=null&&members.get(position).id.equals(admin)){
            holder.userlevel.setVisibility(View.VISIBLE);
        }else{
            holder.userlevel.setVisibility(View.GONE);
        }
        holder.usricon.setImageDrawable(ImageUtils.roundedImage(context, decodeAvata(avata)));

        holder.usrname.setText(fname);
        holder.usrstatus.setText(status);
        // The tags carry the avatar string and the member's id, room id and email on the views,
        // keyed by string resource ids.
        holder.usricon.setTag(avata);
        holder.usrname.setTag(R.string.friend_id, members.get(position).id);
        holder.usrname.setTag(R.string.friend_room_id, members.get(position).idRoom);
        holder.usrname.setTag(R.string.friend_email, members.get(position).email);

    }
    @Override
    public MemberAdapter.MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_contact_display, viewGroup, false);
        MemberAdapter.MemberViewHolder myViewHolder=new MemberAdapter.MemberViewHolder(view);
        return myViewHolder;
    }
}
