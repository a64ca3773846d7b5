/*
 * Shows the signed-in user's own profile header and a list of contacts, keeping a local SQLite
 * table in step with the friends stored in Firebase. onCreateView fills the header from
 * AccountManager, then starts fetchContact, which reads the user's friend entries and then each
 * friend's user record one at a time. After each record arrives, the callback inserts any friend
 * not yet in contact_table. The RecyclerView adapter is built right away from whatever
 * contact_table holds at that moment through getAllCategory. The header buttons open the system
 * contact editor, a share chooser or AddGroupActivity.
 */
package com.dalsano.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.MainActivity;
import com.dalsano.app.R;
import com.dalsano.app.data.DatabaseHelper;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.model.ChatRoom;
import com.dalsano.app.model.Contact;
import com.dalsano.app.model.FriendList;
import com.dalsano.app.ui2.FriendDetailsListener;
import com.dalsano.app.ui2.ImageUtils;
import com.dalsano.app.ui2.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Fragment that owns the contact screen; context and savePref are set in onCreateView and must
 * exist before getAllCategory runs or any Firebase callback fires.
 */
public class ContactListFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Built once in onCreateView from the rows present at that time, so rows inserted later by the
     * Firebase callback are not passed to this adapter.
     */
    private ContactAdapter mAdapter;
    private List<Movie> movieList = new ArrayList<>();
    ImageView usricon;
    TextView usrname, usrstatus;
    LinearLayout newcontact, invite, group;
    private FriendList dataListFriend = null;
    private ArrayList<String> listFriendID = null;
    PrefsManager savePref;
    private ChatRoom contact;
    private Context context;
    private Contact myAccount;

    /**
     * Reads friend/<current uid> once, then reads user/<friendId> once for each friend, and calls
     * callback with the accumulated map after each user record. Throws NullPointerException if no
     * user is signed in.
     */
    private int fetchContact(Context context, FriendDetailsListener callback) {
        String onlineUserID = Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).getUid();
        ArrayList<String> fetched_friend = new ArrayList<String>();
        ArrayList<String> fetched_roomID = new ArrayList<String>();
        HashMap<String, ChatRoom> fetched_contact_list = new HashMap<String, ChatRoom>();
        FirebaseDatabase.getInstance().getReference().child("friend").child(onlineUserID).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each friend child may hold friendId and roomId fields, collected into two lists
                // whose positions are later matched up, so a friend with only one of the keys
                // shifts the pairing.
                Iterator friends = dataSnapshot.getChildren().iterator();

                DataSnapshot friend;
                while (friends.hasNext())
                {
                    friend = (DataSnapshot) friends.next();
                    Iterator fields = friend.getChildren().iterator();

                    while (fields.hasNext())
                    {
                        DataSnapshot data = (DataSnapshot) fields.next();
                        if (Objects.equals(data.getKey(), "friendId"))
                            fetched_friend.add(Objects.requireNonNull(data.getValue()).toString());
                        if (Objects.equals(data.getKey(), "roomId"))
                            fetched_roomID.add(Objects.requireNonNull(data.getValue()).toString());
                    }
                }

                Iterator<String> friendIds = fetched_friend.iterator();

                while (friendIds.hasNext())
                {
                    String persons = friendIds.next();
                    // One asynchronous read per friend; the replies may arrive in any order and
                    // each one adds its entry to the shared map.
                    FirebaseDatabase.getInstance().getReference().child("user").child(persons).addListenerForSingleValueEvent(new ValueEventListener() {

                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ChatRoom chatRoom = new ChatRoom();

                            for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                                if(Objects.equals(dataSnapshot1.getKey(), "avata"))
                                    chatRoom.dpBase64 = Objects.requireNonNull(dataSnapshot1.getValue()).toString();
                                if(Objects.equals(dataSnapshot1.getKey(), "name"))
                                    chatRoom.Name = Objects.requireNonNull(dataSnapshot1.getValue()).toString();
                                if(Objects.equals(dataSnapshot1.getKey(), "email"))
                                    chatRoom.friend_email = Objects.requireNonNull(dataSnapshot1.getValue()).toString();
                                // Status is a nested object, and only its text child is copied
                                // into the room.
                                if(Objects.equals(dataSnapshot1.getKey(), "status"))
                                    for (DataSnapshot status : dataSnapshot1.getChildren())
                                        //checking status object with "text" key,
                                        if (Objects.equals(status.getKey(), "text"))
                                            //if true, get its value into status
                                            chatRoom.Status = Objects.requireNonNull(status.getValue()).toString();
                            }

                            chatRoom.id = persons;
                            // The room id is taken from the same position as the friend id; e.g.
                            // friends [A, B] with rooms [r1, r2] give B index 1, so room r2. For a
                            // repeated id, indexOf returns the first match.
                            chatRoom.room_id = fetched_roomID.get(fetched_friend.indexOf(persons));
                            fetched_contact_list.put(persons, chatRoom);

                            // The callback receives the whole map each time, so with two friends
                            // it sees {A}, then {A, B}, and must tolerate entries it has already
                            // handled.
                            callback.friendDetails(fetched_contact_list);
                            // Stores the current number of fetched friends in preferences,
                            // overwritten after each reply.
                            savePref.setarraysize(fetched_contact_list.size());
                        }

                        // Read errors for a single friend are ignored, so that friend never
                        // reaches the map.
                        public void onCancelled(DatabaseError databaseError) {}
                    });
                }
            }

            // If the friend list read fails, nothing is fetched and the callback never runs.
            public void onCancelled(DatabaseError databaseError) {}
        });
        // Computed as soon as the listeners are registered, before their replies, and onCreateView
        // ignores it.
        return fetched_contact_list.size();
    }
    /**
     * Sets the header icon to a rounded bitmap, either the bundled default image or one decoded
     * from a Base64 string. Any exception is caught and ignored, which leaves the icon as it was.
     */
    private void setImageAvatar(Context context, String imagename)
    {
        try {
            Bitmap original_bitmap;
            Resources res = getResources();

            // The literal "default" selects the bundled drawable instead of decoding the string.
            if (imagename.equals("default"))
            {
                original_bitmap = BitmapFactory.decodeResource(res, R.drawable.default_avata);
                RoundedBitmapDrawable dr = ImageUtils.roundedImage(context, original_bitmap);
                usricon.setImageDrawable(dr);
            }
            else
            {
                byte[] decodedString = Base64.decode(imagename, Base64.DEFAULT);
                original_bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                RoundedBitmapDrawable dr = ImageUtils.roundedImage(context, original_bitmap);
                usricon.setImageDrawable(dr);
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Tapping the user's own name opens the same add-contact screen as the new-contact row.
     */
    private OnClickListener usernameclick = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            addnewContact();
        }
    };
    private OnClickListener onNewContClick = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            addnewContact();
        }
    };
    private OnClickListener onInviteClick = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            inviteToApp();
        }
    };
    private OnClickListener onGroupClick = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
            Intent i = new Intent(getActivity(),AddGroupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setFlags replaces the flags set on the line before, so the intent keeps only
            // FLAG_ACTIVITY_CLEAR_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    };
    /**
     * Opens the system screen for inserting a new contact, with request code 100.
     */
    public void addnewContact()
    {
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(i, 100);
    }
    /**
     * Loads every row of contact_table into ChatRoom objects; an empty table gives an empty list
     * because moveToFirst returns false.
     */
    public ArrayList<ChatRoom> getAllCategory() {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase mDb = db.getReadableDatabase();
        ArrayList<ChatRoom> fetchedAllcontanct = new ArrayList<>();
        String selectQuery = "SELECT   * FROM contact_table";
        Cursor cursor = mDb.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ChatRoom cd = new ChatRoom();
                cd.Name = cursor.getString(cursor.getColumnIndex("name"));
                cd.dpBase64 = cursor.getString(cursor.getColumnIndex("avatar"));
                cd.room_id = cursor.getString(cursor.getColumnIndex("room_id"));
                cd.friend_email = cursor.getString(cursor.getColumnIndex("friend_email"));
                // The Rowid column holds the friend's Firebase user id, as written by the insert
                // in onCreateView.
                cd.id = cursor.getString(cursor.getColumnIndex("Rowid"));
                cd.Status = cursor.getString(cursor.getColumnIndex("status"));
                fetchedAllcontanct.add(cd);
            } while (cursor.moveToNext());
        }
        // The cursor and this method's own database handle are closed before returning the list.
        cursor.close();
        mDb.close();
        return fetchedAllcontanct;
    }

    /**
     * Opens a share chooser with plain text recommending the app's store page; any failure is
     * caught silently.
     */
    public void inviteToApp()
    {
        try
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,this.getResources().getString(R.string.app_name));
            String sAux = "\nLet me recommend you this application\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + "com.dalsano.app" + "\n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        }
        catch(Exception e)
        {
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.acrtivity_chatnewfab, container, false);

        context = rootView.getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // A single writable database is opened here and used by every later callback to check for
        // and insert contacts.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // One ContentValues object is reused across inserts; each insert puts all six keys again,
        // so no values carry over from the previous friend.
        final ContentValues values = new ContentValues();

        // Created before fetchContact, because every friend reply writes the map size through
        // savePref.
        savePref = new PrefsManager(context);

        // Initialize
        usricon = rootView.findViewById(R.id.usricon);

        usrname = rootView.findViewById(R.id.usrname);
        usrstatus = rootView.findViewById(R.id.usrstatus);
        newcontact = rootView.findViewById(R.id.newcontact);
        invite = rootView.findViewById(R.id.invite);
        group = rootView.findViewById(R.id.group);

        // Just receive and set data
        myAccount = AccountManager.getInstance(context).getUserInfo();
        // Assumes the stored account info and its status object are present, otherwise these lines
        // throw.
        setImageAvatar(context, myAccount.avata);
        usrname.setText(myAccount.name);
        usrstatus.setText(myAccount.status.text);
        usrname.setOnClickListener(usernameclick);
        newcontact.setOnClickListener(onNewContClick);
        invite.setOnClickListener(onInviteClick);
        group.setOnClickListener(onGroupClick);
        // Fetch Data
        fetchContact(context, new FriendDetailsListener() {
            public void friendDetails(HashMap<String, ChatRoom> friends_list) {

                for (Map.Entry<String, ChatRoom> value : friends_list.entrySet())
                {
                    // Counts the rows whose Rowid equals the friend's id to decide whether the
                    // friend is already stored.
                    String sqlQ = "SELECT  COUNT(Rowid) as random FROM contact_table where Rowid=?";
                    Cursor cur = database.rawQuery(sqlQ, new String[]{value.getKey()});

                    if (cur.moveToFirst())
                    {
                        int count = cur.getInt(cur.getColumnIndex("random"));
                        // Inserts only new friends and never updates existing rows, so repeated
                        // callbacks with the growing map add each friend once; e.g. {A} inserts A,
                        // then {A, B} skips A and inserts B.
                        if (count == 0)
                        {
                            values.put("Rowid",value.getValue().id);
                            values.put("avatar",value.getValue().dpBase64);
                            values.put("friend_email",value.getValue().friend_email);
                            values.put("name",value.getValue().Name);
                            values.put("room_id",value.getValue().room_id);
                            values.put("status",value.getValue().Status);
                            database.insert("contact_table",null, values);
                        }
                        System.out.println(value.getValue().Status);
                    }
                    cur.close();
                }
            }
        });

        //Fetch local friends
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // getAllCategory runs now, while the Firebase reads are still pending, so a first launch
        // may show only rows stored on earlier runs.
        mAdapter = new ContactAdapter(context,getAllCategory());
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(mAdapter);
        // return view
        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starts MainActivity whenever this fragment is destroyed; the second chained setFlags
        // leaves only FLAG_ACTIVITY_CLEAR_TASK on the intent.
        getActivity().startActivity(new Intent(getActivity(),MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

}
