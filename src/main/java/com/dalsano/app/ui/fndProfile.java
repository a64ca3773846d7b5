/*
 * Profile screen for one friend, whose user id and chat room id arrive as the intent extras fdid
 * and roomid. It reads user/<fdid> once to fill the name, mobile, avatar and status, and shows the
 * default avatar and an empty status when the matching scope is "Nobody". It also listens on
 * message/<roomid> and adds an image or a video view to the media strip for each message whose
 * filetype names one. Both listeners are detached in onDestroy.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dalsano.app.R;
import com.dalsano.app.model.Contact;
import com.dalsano.app.ui2.BaseActivity;
import com.dalsano.app.ui2.ImageUtils;
import com.dalsano.app.ui2.PrefsManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;

public class fndProfile extends BaseActivity{
    ImageView usricon;
    TextView name, usrstatus, mobile;
    LinearLayout media;
    private Contact myAccount;
    String idFriend,roomid;
    private DatabaseReference userDB, chatRoomDBRef;
    private StorageReference chatStorageRef;
    /**
     * The handle returned by addChildEventListener, kept so onDestroy can detach it.
     */
    private ChildEventListener mediaListener;
    /**
     * Fills the header from the friend's user node, read once.
     */
    private ValueEventListener userListener=new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            myAccount=dataSnapshot.getValue(Contact.class);
            // A missing user node leaves the header as laid out.
            if(myAccount==null) return;
            if(name!=null) {
                name.setText(myAccount.name);
                mobile.setText(myAccount.mobile);
            }
            // The scope comparison ignores case, so "nobody" hides the avatar as well.
            if(!myAccount.avataScope.equalsIgnoreCase("Nobody"))
                setImageAvatar(context, myAccount.avata);
            else
                setImageAvatar(context, "default");


            if(!myAccount.status.statusScope.equalsIgnoreCase("Nobody"))
                usrstatus.setText(myAccount.status.text);
            else
                usrstatus.setText("");

        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Logs under UserProfile's class name, not this class's name.
            Log.e(UserProfile.class.getName(), "loadPost:onCancelled", databaseError.toException());
        }
    };
    private Context context;
    PrefsManager savePref;
    /**
     * Decodes "default" as the built-in drawable and anything else as Base64 image bytes. Any
     * exception leaves the icon unchanged.
     */
    private void setImageAvatar(Context context, String avata){
        try {
            Bitmap bitmap;
            Resources res=getResources();
            if(avata.equals("default")){
                bitmap= BitmapFactory.decodeResource(res, R.drawable.default_avata);
            }
            else {
                byte[] decodedString = Base64.decode(avata, Base64.DEFAULT);
                bitmap= BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
            usricon.setImageDrawable(ImageUtils.roundedImage(context,bitmap));

        }catch (Exception ex){}
    }

    public void goBacktochat(View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_profile);
        context = this;
        savePref = new PrefsManager(this);
        usricon=findViewById(R.id.contact_image);
        name = findViewById( R.id.name );
        usrstatus=findViewById(R.id.status);
        mobile=findViewById(R.id.phone);
        media=findViewById(R.id.media);


        Intent intent=getIntent();
        // Both extras go straight into database paths: fdid under user and roomid under message.
        idFriend= intent.getStringExtra("fdid");
        roomid= intent.getStringExtra("roomid");

        userDB= FirebaseDatabase.getInstance().getReference().child( "user" ).child( idFriend );
        userDB.addListenerForSingleValueEvent(userListener);

        // Shows the images and videos shared in the chat room
        chatRoomDBRef=FirebaseDatabase.getInstance().getReference().child("message").child(roomid);
        // onChildAdded fires once for each existing message and then for each new one, so the
        // media strip grows in message order. No view is removed when a message changes or is
        // deleted.
        mediaListener=chatRoomDBRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if(dataSnapshot.getValue()!=null){
                    final HashMap<String, Object> newMessage = (HashMap<String, Object>) dataSnapshot.getValue();
                    try {
                        Log.i("newMessage---------", "" + newMessage.get("filetype"));
                        if (newMessage.get("filetype")!="") {
                            LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Image messages load their download URL through Picasso, resized to
                            // 400 by 400, into a new padded ImageView.
                            if ( ((String) newMessage.get("filetype")).contains("image")) {

                                ImageView imageView =new ImageView(context);
                                imageView.setPadding(10,10,10,10);
                                RequestCreator requestor=Picasso.get().load((String)newMessage.get("filedownlodeurl"));
                                requestor.resize(400,400);
                                requestor.into(imageView);
                                media.addView(imageView,lp);

                            } else if ( ((String) newMessage.get("filetype")).contains("video")) {
                                // A VideoView gets the download URL as its source at 400 by 400
                                // pixels; playback is not started here.
                                VideoView video_view =new VideoView(context);
                                video_view.setVideoURI(Uri.parse((String)newMessage.get("filedownlodeurl")));
                                video_view.setLayoutParams(new FrameLayout.LayoutParams(400,400));
                                media.addView(video_view);

                            }
                        }


                    } catch (Exception e) {
                        // A message that throws, for example one with no filetype, is logged and
                        // skipped, and the listener keeps running.
                        Log.e("onChildAdded", "onChildAdded: ", e);
                    }
                }


            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Changed messages are only logged; the media strip is not updated.
                if(dataSnapshot.getValue()!=null){
                    final HashMap<String, Object> updateMessage = (HashMap<String, Object>) dataSnapshot.getValue();
                    try {
                        Log.i("changeMessage---------", "" + updateMessage.get("idSender"));

                    } catch (Exception e) {
                        Log.e("onChildChanged", "onChildChanged: ", e);
                    }
                }

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                final HashMap<String, Object> deletedMessage = (HashMap<String, Object>) dataSnapshot.getValue();


                Log.i("removedMessage---------", "" + deletedMessage.get("idSender"));
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });




    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are detached so that no callbacks reach the destroyed activity.
        userDB.removeEventListener(userListener);
        chatRoomDBRef.removeEventListener(mediaListener);
    }
}
