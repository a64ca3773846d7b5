/*
 * Robolectric tests drive the home activity through its tabs, contact list and chat list. Each
 * test first seeds database paths with put, then checks the view tree, the started intents, the
 * local contact table and values read back with read. signInWithFriends and home are the shared
 * setup. The first seeds two friend links and their user records, and the second builds the
 * activity and calls idle before returning it. laidOut gives a RecyclerView a fixed frame so its
 * rows exist. assertOpensChatWithAnn checks the intent that a tap on the first friend must start.
 */
package com.dalsano.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.AppTest;
import com.dalsano.app.MainActivity;
import com.dalsano.app.R;
import com.dalsano.app.FirebaseServices.ChatFirebaseMessagingService;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.data.DatabaseHelper;
import com.dalsano.app.model.Contact;
import com.dalsano.app.ui2.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class HomeTest extends AppTest {

    /** Two friends: Ann (room r2) and Bob (room r3). */
    private static String signInWithFriends() {
        // Each entry under friend/<uid> ties a friend id to a room id, and the user records supply
        // the names, emails and statuses that the list and chat assertions compare against.
        String uid = signIn("+15550001111");
        put("friend/" + uid + "/f1", Map.of("friendId", "u2", "roomId", "r2"));
        put("friend/" + uid + "/f2", Map.of("friendId", "u3", "roomId", "r3"));
        put("user/u2", Map.of("name", "Ann", "email", "ann@x.io", "avata", "default", "status", Map.of("text", "Hi")));
        put("user/u3", Map.of("name", "Bob", "email", "bob@x.io", "avata", "default", "status", Map.of("text", "Yo")));
        return uid;
    }

    private static MainActivity home() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return home;
    }

    private static RecyclerView laidOut(RecyclerView rv) {
        // Measuring with EXACTLY at 1000 by 2000 and then calling layout runs a layout pass, so
        // child rows exist for getChildAt and findViewHolderForAdapterPosition to return.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static void assertOpensChatWithAnn(MainActivity home) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Ann", chat.getStringExtra(AppConstants.INTENT_KEY_CHAT_FRIEND));
        // The chat id extra is a list holding the single friend id u2.
        assertEquals(Arrays.asList("u2"), chat.getCharSequenceArrayListExtra(AppConstants.INTENT_KEY_CHAT_ID));
        assertEquals("r2", chat.getStringExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID));
        assertEquals("ann@x.io", chat.getStringExtra("friendemail"));
        assertEquals("u2", chat.getStringExtra("friendidd"));
    }

    @Test
    public void homeAfterPinSetsContextUidAndPushTokenAndSwitchesTabs() {
        String uid = signIn("+15550001111");
        // UID is cleared after signIn, so the later check that it equals uid shows that the home
        // screen set it again.
        AppConstants.UID = "";
        // onNewToken is called directly on a created service. Whether the token reached
        // user/<uid>/fcmtoken is checked only after home has started.
        Robolectric.buildService(ChatFirebaseMessagingService.class).create().get().onNewToken("token-1");
        new PrefsManager(RuntimeEnvironment.getApplication()).setPasscode("1234");
        Passcode passcode = Robolectric.buildActivity(Passcode.class).setup().get();
        // Each digit is typed by clicking the PIN pad key whose text matches it. The intent that
        // Passcode starts after the fourth digit is the one used to build home.
        for (char c : "1234".toCharArray()) clickText(passcode.findViewById(R.id.pin_lock_view), String.valueOf(c));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(passcode).getNextStartedActivity()).setup().get();
        idle();
        assertSame(home, MainActivity.context);
        assertEquals(uid, AppConstants.UID);
        assertEquals("token-1", read("user/" + uid + "/fcmtoken"));

        // The add button is fetched once, so its visibility can be checked on both the groups tab
        // and the chats tab.
        View add = home.findViewById(R.id.btnAddGroup);
        home.findViewById(R.id.tabGroups).performClick();
        idle();
        assertTrue(home.findViewById(R.id.recycleListGroup).isShown());
        assertFalse(home.findViewById(R.id.recyclerChatList).isShown());
        add.performClick();
        assertEquals(AddGroupActivity.class.getName(), next(home));
        home.findViewById(R.id.tabChats).performClick();
        assertTrue(home.findViewById(R.id.recyclerChatList).isShown() && !add.isShown());
        home.findViewById(R.id.btnProfile).performClick();
        assertEquals(UserProfile.class.getName(), next(home));
    }

    @Test
    public void contactsStoreFriendsOnceListThemAndOpenChats() {
        signInWithFriends();
        Contact me = new Contact();
        me.name = "Me";
        me.avata = "default";
        me.status.text = "Busy";
        // This cached Contact is the only place where Busy is set for the signed-in user, so the
        // header values asserted below must come from the account cache.
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(me);
        MainActivity home = home();
        View tab = home.findViewById(R.id.tabContacts);
        tab.performClick();
        idle();
        assertEquals("Me", ((TextView) home.findViewById(R.id.usrname)).getText().toString());
        assertEquals("Busy", ((TextView) home.findViewById(R.id.usrstatus)).getText().toString());
        // The fetched friends show on the next visit; that visit fetches again without storing twice.
        home.findViewById(R.id.tabChats).performClick();
        tab.performClick();
        idle();
        // Two friends are fetched on each of two visits, so a count of 2 rather than 4 shows that
        // the second fetch added no rows.
        assertEquals(2, DatabaseUtils.queryNumEntries(new DatabaseHelper(home).getReadableDatabase(), "contact_table"));
        RecyclerView list = laidOut(home.findViewById(R.id.recycler_view));
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        assertOpensChatWithAnn(home);

        home.findViewById(R.id.newcontact).performClick();
        // New contact starts an intent whose type is the system contacts directory MIME type.
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, shadowOf(home).getNextStartedActivity().getType());
        home.findViewById(R.id.invite).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        home.findViewById(R.id.group).performClick();
        assertEquals(AddGroupActivity.class.getName(), next(home));
    }

    @Test
    public void chatListShowsLastMessageAndTimeAndPlaceholderForNoMessage() {
        signInWithFriends();
        // Room r2 gets two messages, m1 at timestamp 1000 and m2 at 1700000000000. The row must
        // show the text and time of m2, the later one.
        put("message/r2/m1", Map.of("idSender", "u2", "text", "Hello", "timestamp", 1000L));
        put("message/r2/m2", Map.of("idSender", "u2", "text", "See you", "timestamp", 1700000000000L));
        MainActivity home = home();
        RecyclerView list = laidOut(home.findViewById(R.id.recyclerChatList));
        ChatListViewHolder row = (ChatListViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Ann", row.txtName.getText().toString());
        assertEquals("See you", row.txtMessage.getText().toString());
        // The expected string is formatted in the JVM's default locale and time zone, so the
        // assertion holds whatever zone the test runs in.
        assertEquals(new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(new Date(1700000000000L)), row.txtTime.getText().toString());
        // No messages are seeded for Bob's room r3, so position 1 is expected to be a placeholder
        // instead of a chat row.
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof PlaceholderViewHolder);
        row.itemView.performClick();
        assertOpensChatWithAnn(home);
    }
}
