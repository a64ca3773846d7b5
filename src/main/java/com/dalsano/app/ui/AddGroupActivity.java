/*
 * Builds a column of checkboxes, one per contact_table row and tagged with the friend's id; in
 * edit mode it also reads group/<groupId> to prefill the name and tick the current members.
 * saveGroup writes the whole group node, the member list plus groupInfo, to a pushed or existing
 * key. It then adds a user/<member>/group/<id> link for each member and removes the link of any
 * old member no longer ticked. oldMember is filled only by the edit read, so links are removed
 * only when that read returned before saving.
 */
package com.dalsano.app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.data.DatabaseHelper;
import com.dalsano.app.ui2.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates a group from the user's friends, or edits the group given by the "groupId" extra. The
 * user is the admin and the first member.
 */
public class AddGroupActivity extends BaseActivity {
    private EditText editGroupName;
    private LinearLayout listFriend;
    /**
     * Null when creating a group; when set, saveGroup writes to that group's node instead of
     * pushing a new key.
     */
    private String groupId;
    // Members before an edit, so the links of those taken out can be removed.
    private ArrayList<String> oldMember = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        editGroupName = findViewById(R.id.editGroupName);
        listFriend = findViewById(R.id.listFriend);
        groupId = getIntent().getStringExtra("groupId");

        // The checkboxes are built synchronously from the device store before the remote read
        // starts, so findViewWithTag in its callback can find them.
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        Cursor cursor = db.query("contact_table", new String[]{"Rowid", "name"}, null, null, null, null, null);
        while (cursor.moveToNext())
            addFriend(cursor.getString(0), cursor.getString(1));
        cursor.close();
        db.close();

        if (groupId != null) {
            FirebaseDatabase.getInstance().getReference().child("group/" + groupId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A group id with no node leaves the form empty, and saveGroup will still
                    // write to that id.
                    if (dataSnapshot.getValue() == null)
                        return;
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                    editGroupName.setText(((HashMap<String, String>) hashMap.get("groupInfo")).get("name"));
                    // Firebase returns a stored list as an ArrayList, with null entries where
                    // indexes are missing, hence the skip below.
                    for (String id : (ArrayList<String>) hashMap.get("member")) {
                        if (id == null)
                            continue;
                        oldMember.add(id);
                        CheckBox box = listFriend.findViewWithTag(id);
                        // A member missing from the contact list is still shown, by id.
                        if (box == null && !id.equals(AppConstants.UID))
                            box = addFriend(id, id);
                        // The user's own id never gets a checkbox, so box stays null for it;
                        // saveGroup adds that id on its own.
                        if (box != null)
                            box.setChecked(true);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * The tag carries the member id that saveGroup collects and findViewWithTag looks up; the text
     * is only the label.
     */
    private CheckBox addFriend(String id, String name) {
        CheckBox box = new CheckBox(this);
        box.setText(name);
        box.setTag(id);
        listFriend.addView(box);
        return box;
    }

    public void saveGroup(View view) {
        String name = editGroupName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.enter_group_name), Toast.LENGTH_SHORT).show();
            return;
        }
        // push() makes a new unique key on the device, so the id is known before any write.
        DatabaseReference groupRef = groupId == null
                ? FirebaseDatabase.getInstance().getReference().child("group").push()
                : FirebaseDatabase.getInstance().getReference().child("group/" + groupId);
        String id = groupRef.getKey();
        ArrayList<String> member = new ArrayList<>();
        member.add(AppConstants.UID);
        // Each child of listFriend is added by addFriend as a CheckBox, which this cast depends
        // on.
        for (int i = 0; i < listFriend.getChildCount(); i++) {
            CheckBox box = (CheckBox) listFriend.getChildAt(i);
            if (box.isChecked())
                member.add((String) box.getTag());
        }
        HashMap<String, String> groupInfo = new HashMap<>();
        groupInfo.put("name", name);
        groupInfo.put("admin", AppConstants.UID);
        HashMap<String, Object> group = new HashMap<>();
        group.put("member", member);
        group.put("groupInfo", groupInfo);
        // setValue replaces the whole node, so an edit also sets admin to the current user and
        // drops any field not written here.
        groupRef.setValue(group);
        for (String m : member)
            FirebaseDatabase.getInstance().getReference().child("user/" + m + "/group/" + id).setValue(id);
        // Example: old members [me, a, b] and ticked [a, c] give member [me, a, c]; links are set
        // for me, a and c and removed only for b.
        for (String m : oldMember)
            if (!member.contains(m))
                FirebaseDatabase.getInstance().getReference().child("user/" + m + "/group/" + id).removeValue();
        // Finishes without waiting for the writes to complete.
        setResult(RESULT_OK);
        finish();
    }
}
