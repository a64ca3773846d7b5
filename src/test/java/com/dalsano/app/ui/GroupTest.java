/*
 * Robolectric tests for the group list fragment and the add or edit group screen, run against
 * paths written with put() and rows in the local contact_table. group() and friend() seed that
 * data, showGroups() hosts GroupFragment in a bare AppCompatActivity, and rows() forces a layout
 * so names() and menu() can read and press the row views. Actions mostly go through the screens:
 * the Save button, a row tap, or a long press with a context menu entry picked by index. Results
 * are checked with read() and by listing the rows again.
 */
package com.dalsano.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.AppTest;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.data.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GroupTest extends AppTest {
    /**
     * Set by showGroups(); rows(), names() and menu() reach the views through it.
     */
    private AppCompatActivity host;
    private GroupFragment fragment;

    /** group/<id> with the given admin and members, linked under each member. */
    private static void group(String id, String name, String... member) {
        // The admin is the first member, so at least one member is needed, e.g. group("g1", "Old",
        // uid, "f1") makes uid the admin.
        HashMap<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("admin", member[0]);
        HashMap<String, Object> g = new HashMap<>();
        // Stored as a list, so members are read back by position.
        g.put("member", Arrays.asList(member));
        g.put("groupInfo", info);
        put("group/" + id, g);
        // Each member links back to the group by id, the link the create, edit, delete and leave
        // tests check.
        for (String m : member) put("user/" + m + "/group/" + id, id);
    }

    private static void friend(String id, String name) {
        ContentValues v = new ContentValues();
        // Rowid holds the friend's uid in the local contact table.
        v.put("Rowid", id);
        v.put("name", name);
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("contact_table", null, v);
        db.close();
        // A matching user node with an empty email and the default avatar.
        put("user/" + id, Map.of("name", name, "email", "", "avata", AppConstants.STR_DEFAULT_BASE64));
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void showGroups() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new GroupFragment();
        // commitNow attaches the fragment and creates its view before idle(), so the list exists
        // on return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    private RecyclerView rows() {
        RecyclerView rv = host.findViewById(R.id.recycleListGroup);
        // Measures and lays out at 1000 x 2000 px so the RecyclerView attaches its current rows as
        // children before they are counted.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        RecyclerView rv = rows();
        for (int i = 0; i < rv.getChildCount(); i++)
            s.append(((TextView) rv.getChildAt(i).findViewById(R.id.txtGroupName)).getText()).append(';');
        return s.toString();
    }

    /** Long-presses the row named name and picks the context menu entry at index item. */
    private void menu(String name, int item) {
        RecyclerView rv = rows();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.txtGroupName)).getText().toString().equals(name))
                rv.getChildAt(i).performLongClick();
        idle();
        // The context menu is a framework AlertDialog list; as the tests use it, entry 0 deletes,
        // 1 edits and 2 leaves.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    @Test
    public void createGroupShowsAfterRefreshAndAFriendsMemberRowOpensTheirChat() {
        String uid = signIn("+15550001111");
        friend("f1", "Ann");
        friend("f2", "Bob");
        // Links f2 to room r2, the room f2's member row opens later.
        put("friend/" + uid + "/k2", Map.of("friendId", "f2", "roomId", "r2"));
        showGroups();
        assertEquals("", names());
        AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class).setup().get();
        add.findViewById(R.id.btnSaveGroup).performClick();
        // Save with no name is refused and the screen stays open.
        assertEquals(str(R.string.enter_group_name), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.editGroupName)).setText("Team");
        ((CheckBox) add.findViewById(R.id.listFriend).findViewWithTag("f2")).setChecked(true);
        add.findViewById(R.id.btnSaveGroup).performClick();
        idle();
        assertTrue(add.isFinishing());
        // The new group's id is generated, so it is taken from the single link under the creator.
        String id = (String) ((HashMap<?, ?>) read("user/" + uid + "/group")).values().iterator().next();
        assertEquals(id, read("user/f2/group/" + id));
        // Only checked friends become members; f1 was left unchecked.
        assertNull(read("user/f1/group"));
        HashMap<?, ?> g = (HashMap<?, ?>) read("group/" + id);
        // The creator comes first in the member list and is the admin.
        assertEquals(Arrays.asList(uid, "f2"), g.get("member"));
        assertEquals(Map.of("name", "Team", "admin", uid), g.get("groupInfo"));

        // A refresh reloads the list, which then shows the new group.
        fragment.onRefresh();
        idle();
        assertEquals("Team;", names());
        rows().getChildAt(0).performClick();
        idle();
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Group", chat.getStringExtra("GroupOrChat"));
        assertEquals("Team", chat.getStringExtra(AppConstants.INTENT_KEY_CHAT_FRIEND));
        assertEquals(id, chat.getStringExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID));
        // The chat receives every member id, creator first.
        assertEquals(Arrays.asList(uid, "f2"), chat.getCharSequenceArrayListExtra(AppConstants.INTENT_KEY_CHAT_ID));
        // Opening the group fills the static friend list, so f2 resolves to Bob.
        assertEquals("Bob", GroupListAdapter.listFriend.getNameByUid("f2"));

        Activity room = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        click(room, R.id.txtChatName);
        // The title intent from the group chat opens GroupDetails.
        Activity details = Robolectric.buildActivity(GroupDetails.class, shadowOf(room).getNextStartedActivity()).setup().get();
        row(details, R.id.recyclerFriend, 0).performClick();
        // Row 0 is the user, and tapping it starts nothing.
        assertNull(shadowOf(details).getNextStartedActivity());
        row(details, R.id.recyclerFriend, 1).performClick();
        Intent friendChat = shadowOf(details).getNextStartedActivity();
        // f2's row opens a one-to-one chat in the room linked under friend/<uid>.
        assertEquals("f2", friendChat.getStringExtra("friendidd"));
        assertEquals("r2", friendChat.getStringExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID));
        // The friend's avatar is cached in the static map when that chat is opened.
        assertTrue(ChatActivity.bitmapAvataFriend.containsKey("f2"));
    }

    @Test
    public void editGroupSavesAndReloads() {
        String uid = signIn("+15550001111");
        friend("f1", "Ann");
        friend("f2", "Bob");
        group("g1", "Old", uid, "f1", "f2");
        showGroups();
        assertEquals("Old;", names());
        // Entry 1 opens the edit screen for that group.
        menu("Old", 1);
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(AddGroupActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("g1", edit.getStringExtra("groupId"));

        AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity.class, edit).setup().get();
        idle();
        EditText name = add.findViewById(R.id.editGroupName);
        // The edit screen loads the current name and checks the existing members.
        assertEquals("Old", name.getText().toString());
        View list = add.findViewById(R.id.listFriend);
        assertTrue(((CheckBox) list.findViewWithTag("f1")).isChecked());
        ((CheckBox) list.findViewWithTag("f2")).setChecked(false);
        name.setText("New");
        add.findViewById(R.id.btnSaveGroup).performClick();
        idle();
        assertTrue(add.isFinishing());
        // Editing finishes with RESULT_OK, which the list reacts to below.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The unchecked f2 is dropped from the members.
        assertEquals(Arrays.asList(uid, "f1"), ((Map<?, ?>) read("group/g1")).get("member"));
        assertEquals("New", read("group/g1/groupInfo/name"));
        // f2 was only in this group, so its whole group node is gone, while f1's link is kept.
        assertNull(read("user/f2/group"));
        assertEquals("g1", read("user/f1/group/g1"));

        // Delivers the edit result to the host so the fragment reloads and shows the new name.
        shadowOf(host).receiveResult(edit, Activity.RESULT_OK, null);
        idle();
        assertEquals("New;", names());
    }

    @Test
    public void deleteByAdminOnly() {
        String uid = signIn("+15550001111");
        group("g1", "Mine", uid, "f1");
        group("g2", "Theirs", "f1", uid);
        showGroups();
        // Entry 0 deletes only for the admin, and f1 is the admin of g2.
        menu("Theirs", 0);
        assertEquals(str(R.string.u_r_not_admin), ShadowToast.getTextOfLatestToast());
        assertNotNull(read("group/g2"));

        // As admin the user deletes the group: it is archived under deleted_groups and unlinked
        // from every member.
        menu("Mine", 0);
        assertEquals(str(R.string.Deleted_group), ShadowToast.getTextOfLatestToast());
        assertNull(read("group/g1"));
        assertEquals("Mine", read("deleted_groups/g1/groupInfo/name"));
        assertNull(read("user/f1/group/g1"));
        assertNull(read("user/" + uid + "/group/g1"));
        assertEquals("Theirs;", names());
        // The local group table keeps only the remaining group.
        assertEquals(1, DatabaseHelper.getInstance(host).getListGroups().size());
    }

    @Test
    public void leaveByMemberOnly() {
        String uid = signIn("+15550001111");
        group("g1", "Mine", uid, "f1");
        group("g2", "Theirs", "f1", uid, "f2");
        showGroups();
        // Entry 2 leaves, but the admin is refused.
        menu("Mine", 2);
        assertEquals(str(R.string.Admin_cannot_leave_group), ShadowToast.getTextOfLatestToast());

        menu("Theirs", 2);
        // Leaving nulls the user's slot instead of removing it, so f2 keeps index 2.
        assertEquals(Arrays.asList("f1", null, "f2"), read("group/g2/member"));
        assertNull(read("user/" + uid + "/group/g2"));
        assertEquals("Mine;", names());
        Dialog done = ShadowDialog.getLatestDialog();
        // The success dialog's message is the third child of its content root.
        ViewGroup box = (ViewGroup) ((ViewGroup) done.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(done.isShowing());
        assertEquals(str(R.string.leving_grp_success), ((TextView) box.getChildAt(2)).getText().toString());
    }
}
