/*
 * Group detail screen that shows the group name, a member count and a member list, all built when
 * the activity is created. The name and the admin value come from intent extras, and the members
 * come from the shared AppConstants.listFriend2 list through MemberAdapter. Tapping a member row
 * reads that member's id, room id, email and avatar from tags on the row's views and opens
 * ChatActivity for a one-to-one chat. The avatar is handed over by replacing ChatActivity's static
 * bitmapAvataFriend map with a single entry keyed by the member id.
 */
package com.dalsano.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.ui2.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupDetails extends BaseActivity {

    /**
     * Holds the value of the admin extra, which is passed to MemberAdapter.
     */
    private String groupAdmin = "";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grp_member_view);


        RecyclerView recyclerView;
        Bundle extras = getIntent().getExtras();

        // Expects the launching intent to carry both the grpName and admin extras.
        String grpName = extras.getString("grpName");
        groupAdmin = extras.getString("admin");

        TextView grpNameTv = (TextView)findViewById(R.id.tv_grpname);
        TextView counter = (TextView)findViewById(R.id.groupMemberCounter);
        // The count is the size of the shared list, so 4 entries show "4 members". The same list
        // backs the adapter, so count and rows agree when the screen is created.
        counter.setText(AppConstants.listFriend2.getListFriend().size()+" members");
        grpNameTv.setText(grpName);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerFriend);

        MemberAdapter adapter = new MemberAdapter(this.getApplicationContext(), AppConstants.listFriend2.getListFriend(),groupAdmin);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    public void goBacktochat(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // When friend record in RecyclerView is clicked, get friend information and redirect to ChatActivity
    // to see conversation between two people
    public void contact_onClick(View v) {

        String friendName = "";
        String idFriend = "";
        String idRoom = "";
        String friendBitmapStr = "";
        String friendEmail = "";

        TextView textNameFriend = (TextView) v.findViewById(R.id.usrname);
        CircleImageView messageAvataFriend = (CircleImageView) v.findViewById(R.id.usricon);
        friendName = textNameFriend.getText().toString();

        try {

            // Row data is read from view tags. A missing tag makes toString throw, and the catch
            // below then skips the chat launch entirely.
            idFriend = textNameFriend.getTag(R.string.friend_id).toString();
            idRoom = textNameFriend.getTag(R.string.friend_room_id).toString();
            friendEmail = textNameFriend.getTag(R.string.friend_email).toString();
            friendBitmapStr = messageAvataFriend.getTag().toString();

            Intent intent = new Intent(GroupDetails.this, ChatActivity.class);
            intent.putExtra(AppConstants.INTENT_KEY_CHAT_FRIEND, friendName);
            intent.putExtra("GroupOrChat","Chat");

            ArrayList<CharSequence> idFriendList = new ArrayList<>();
            // The id extra is a list; for this one-to-one chat it holds only this member's id,
            // which is also sent alone as friendidd.
            idFriendList.add(idFriend);
            intent.putCharSequenceArrayListExtra(AppConstants.INTENT_KEY_CHAT_ID, idFriendList);
            intent.putExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID, idRoom);
            intent.putExtra("friendemail",friendEmail);

            intent.putExtra("friendidd", idFriend);

            // A fresh map drops any avatars left from an earlier chat, so it holds exactly one
            // bitmap keyed by idFriend.
            ChatActivity.bitmapAvataFriend = new HashMap<>();
            // A tag equal to the default marker string means there is no custom picture, so the
            // bundled default_avata drawable is used. Otherwise the tag is decoded from Base64
            // into bytes and then into a bitmap.
            if (!friendBitmapStr.equals(AppConstants.STR_DEFAULT_BASE64)) {
                byte[] imageAsBytes = Base64.decode(friendBitmapStr, Base64.DEFAULT);


                ChatActivity.bitmapAvataFriend.put(idFriend,
                        BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
            } else {

                ChatActivity.bitmapAvataFriend.put(idFriend,
                        BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.default_avata));
            }
            // Started only after the avatar map is filled.
            startActivity(intent);

        } catch (NullPointerException e) {
        }
    }
}
