/*
 * Robolectric tests for the chat screen, the group members screen and the friend profile, each
 * opened with an intent shaped like those the app itself starts and checked against what read()
 * returns. chat() resets the shared static avatar cache and opens ChatActivity in "Chat" or
 * "Group" mode. Messages enter either by tapping Send or by put() under message/<room> after the
 * screen is open, and idle() lets them reach recyclerChat. Static friend lists on GroupListAdapter
 * and AppConstants carry data between screens, so each test sets the ones it relies on.
 */
package com.dalsano.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.app.AppTest;
import com.dalsano.app.R;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.Contact;
import com.dalsano.app.model.Friend;
import com.dalsano.app.model.FriendList;
import com.dalsano.app.ui.videocall.MakeCallActivity;
import com.dalsano.app.ui2.PrefsManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChatTest extends AppTest {
    /**
     * Avatar string given to the user and to ann; the tests tell it apart from the default avatar
     * because its bitmap comes out 1 pixel wide.
     */
    private static final String PIXEL = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private static Activity chat(String mode, String name, String friendId, String roomId) {
        // The field is static, so without a fresh map a friend avatar cached by an earlier test
        // would reach this screen.
        ChatActivity.bitmapAvataFriend = new HashMap<>();
        // In group mode friendId is null, so the id list holds a single null element.
        Intent intent = new Intent().putExtra(AppConstants.INTENT_KEY_CHAT_FRIEND, name).putExtra("GroupOrChat", mode)
                .putExtra(AppConstants.INTENT_KEY_CHAT_ROOM_ID, roomId).putExtra("friendidd", friendId)
                .putCharSequenceArrayListExtra(AppConstants.INTENT_KEY_CHAT_ID, new ArrayList<>(Arrays.asList(friendId)));
        // setup() runs create, start and resume, and idle() then runs the work those steps posted.
        Activity a = Robolectric.buildActivity(ChatActivity.class, intent.setClassName("com.dalsano.app", ChatActivity.class.getName())).setup().get();
        idle();
        return a;
    }

    /**
     * Builds a Friend whose avata is "default" and whose email comes from the id, e.g. "ann" gives
     * "ann@mail".
     */
    private static Friend friend(String id, String name) {
        Friend f = new Friend();
        f.id = id;
        f.name = name;
        f.avata = "default";
        f.email = id + "@mail";
        return f;
    }

    /**
     * The casts throw unless the avatar was set as a BitmapDrawable, so this also checks how it
     * was set.
     */
    private static Bitmap avatar(View row, int id) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void sendingATextStoresItUnderTheRoomAndShowsAUserRowWithTheUsersAvatar() {
        String uid = signIn("+15550001111");
        Contact me = new Contact();
        // The user's own avatar, expected later on the outgoing row as a 1-pixel-wide bitmap.
        me.avata = PIXEL;
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(me);
        Activity a = chat("Chat", "Bob", "bob", "r1");
        ((EditText) a.findViewById(R.id.editWriteMessage)).setText(" hello ");
        // The text was typed with surrounding spaces; it is stored and shown as "hello", so Send
        // trims it.
        a.findViewById(R.id.btnSend).performClick();
        idle();

        // The message key is not fixed by the test, so the single stored message is taken by
        // iteration.
        Map<?, ?> messages = (Map<?, ?>) read("message/r1");
        assertEquals(1, messages.size());
        Map<?, ?> m = (Map<?, ?>) messages.values().iterator().next();
        assertEquals(Arrays.asList(uid, "bob", "hello"), Arrays.asList(m.get("idSender"), m.get("idReceiver"), m.get("text")));
        View row = row(a, R.id.recyclerChat, 0);
        assertEquals("hello", ((TextView) row.findViewById(R.id.textContentUser)).getText().toString());
        // The row shows the stored timestamp as HH:mm in the default locale, so the expected text
        // is derived from the same value, e.g. a timestamp at 14:05 local time shows "14:05".
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date((Long) m.get("timestamp"))),
                ((TextView) row.findViewById(R.id.timestamp_usr)).getText().toString());
        assertEquals(1, avatar(row, R.id.imageView2).getWidth());
        // The input is cleared after the send.
        assertEquals("", ((EditText) a.findViewById(R.id.editWriteMessage)).getText().toString());
    }

    @Test
    public void groupMessagesArriveAsFriendRowsWithTheirSendersAndTheTitleOpensTheMembers() {
        signIn("+15550001111");
        // Static friend list used to name group senders; only ann is in it, so "gone" has no
        // entry.
        GroupListAdapter.listFriend = new FriendList();
        GroupListAdapter.listFriend.getListFriend().add(friend("ann", "Ann"));
        put("group/g1/groupInfo", Map.of("name", "Team", "admin", "ann"));
        // Opened before any message exists, so the two messages below reach the screen only
        // through idle().
        Activity a = chat("Group", "Team", null, "g1");
        put("message/g1/-1", Map.of("idSender", "ann", "idReceiver", "g1", "text", "hi all", "timestamp", 60000L));
        put("message/g1/-2", Map.of("idSender", "gone", "idReceiver", "g1", "text", "bye", "timestamp", 60001L));
        idle();
        // Row 1 is the message from "gone", who is not in the friend list; its avatar bitmap is
        // built from the default_avata resource.
        assertEquals(R.drawable.default_avata, shadowOf(avatar(row(a, R.id.recyclerChat, 1), R.id.imageView3)).getCreatedFromResId());

        View row = row(a, R.id.recyclerChat, 0);
        assertEquals("hi all", ((TextView) row.findViewById(R.id.textContentFriend)).getText().toString());
        TextView sender = row.findViewById(R.id.groupFriendName);
        // Group rows show the sender's name looked up by idSender.
        assertEquals(View.VISIBLE, sender.getVisibility());
        assertEquals("Ann", sender.getText().toString());
        // Call buttons are hidden in group mode.
        assertEquals(View.GONE, a.findViewById(R.id.callButtons).getVisibility());

        a.findViewById(R.id.txtChatName).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("Team", next.getStringExtra("grpName"));
        assertEquals("ann", next.getStringExtra("admin"));
        // The members screen gets the friend list by reference through AppConstants.listFriend2.
        assertSame(GroupListAdapter.listFriend, AppConstants.listFriend2);
    }

    @Test
    public void aCallButtonAndTheTitleOpenTheCallAndTheProfileOfTheFriend() {
        String uid = signIn("+15550001111");
        // The caller name in the call intent comes from this preference.
        new PrefsManager(RuntimeEnvironment.getApplication()).setname("Me");
        Activity a = chat("Chat", "Bob", "bob", "r1");
        a.findViewById(R.id.btnVideoCall).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(MakeCallActivity.class.getName(), call.getComponent().getClassName());
        // Extras for the call screen: own name, own uid, friend name and id, room, call type
        // "video" and "out".
        assertEquals(Arrays.asList("Me", uid, "Bob", "bob", "r1", "video", "out"), Arrays.asList(call.getStringExtra("username"),
                call.getStringExtra("myid"), call.getStringExtra("friendname"), call.getStringExtra("fdid"),
                call.getStringExtra("roomid"), call.getStringExtra("calltype"), call.getStringExtra("type")));

        // In one-to-one mode the title opens the friend's profile instead of GroupDetails.
        a.findViewById(R.id.txtChatName).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(fndProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("fdid"));
        assertEquals("r1", profile.getStringExtra("roomid"));
    }

    @Test
    public void groupDetailsCountsMembersMarksYouAndTheAdmin() {
        String uid = signIn("+15550001111");
        // GroupDetails takes its members from this static list; the signed-in uid is first, so row
        // 0 is the user.
        AppConstants.listFriend2 = new FriendList();
        AppConstants.listFriend2.getListFriend().addAll(Arrays.asList(friend(uid, "Me"), friend("ann", "Ann")));
        Intent intent = new Intent().putExtra("grpName", "Team").putExtra("admin", "ann");
        Activity a = Robolectric.buildActivity(GroupDetails.class, intent.setClassName("com.dalsano.app", GroupDetails.class.getName())).setup().get();
        idle();

        // The counter is the list size followed by " members".
        assertEquals("2 members", ((TextView) a.findViewById(R.id.groupMemberCounter)).getText().toString());
        View me = row(a, R.id.recyclerFriend, 0), ann = row(a, R.id.recyclerFriend, 1);
        assertEquals("You", ((TextView) me.findViewById(R.id.usrname)).getText().toString());
        // usrlevel is shown only on the admin's row, and the user is not admin here.
        assertEquals(View.GONE, me.findViewById(R.id.usrlevel).getVisibility());
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.usrname)).getText().toString());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.usrlevel).getVisibility());
        // Scrolling binds the admin's row to another member.
        RecyclerView list = a.findViewById(R.id.recyclerFriend);
        // Binding Ann's holder to position 0 makes it the user's row; usrlevel must be hidden
        // again, so the adapter resets it instead of keeping the admin state of the previous
        // binding.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(ann), 0);
        assertEquals(View.GONE, ann.findViewById(R.id.usrlevel).getVisibility());
    }

    private static Activity profile(String scope) {
        // scope sets both avataScope and statusScope; the tests use "Everyone" and "Nobody".
        put("user/ann", Map.of("name", "Ann", "mobile", "5550002222", "avata", PIXEL, "avataScope", scope,
                "status", Map.of("text", "busy", "statusScope", scope)));
        Intent intent = new Intent().putExtra("fdid", "ann").putExtra("roomid", "r1");
        Activity a = Robolectric.buildActivity(fndProfile.class, intent.setClassName("com.dalsano.app", fndProfile.class.getName())).setup().get();
        idle();
        return a;
    }

    @Test
    public void friendProfileWithoutAUserNodeOpensAndStopsWatchingTheRoomOnceClosed() {
        // No user/gone node is written, so the profile must open with that data absent.
        Intent intent = new Intent().putExtra("fdid", "gone").putExtra("roomid", "r1");
        ActivityController<fndProfile> screen = Robolectric.buildActivity(fndProfile.class, intent.setClassName("com.dalsano.app", fndProfile.class.getName())).setup();
        idle();
        // Kept from before destroy so it can still be checked once the screen is gone.
        LinearLayout media = screen.get().findViewById(R.id.media);
        // Runs the lifecycle to onDestroy; the media message written after this must not reach the
        // screen.
        screen.pause().stop().destroy();
        put("message/r1/-1", Map.of("idSender", "gone", "filetype", "video/mp4", "filedownlodeurl", "http://localhost/a.mp4"));
        idle();
        // Staying empty shows the room listener was removed when the screen closed.
        assertEquals(0, media.getChildCount());
    }

    private static int avatarWidth(Activity a) {
        // The profile wraps the avatar in a RoundedBitmapDrawable; its width tells the 1-pixel
        // avatar from any other image.
        return ((RoundedBitmapDrawable) ((ImageView) a.findViewById(R.id.contact_image)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void friendProfileShowsOrHidesByScopeAndListsTheRoomsImages() {
        put("message/r1/-1", Map.of("idSender", "ann", "text", "hello", "timestamp", 1L));
        put("message/r1/-2", Map.of("idSender", "ann", "filetype", "image/jpeg", "filedownlodeurl", "http://localhost/a.jpg"));
        Robolectric.setupContentProvider(PicassoProvider.class); // the system installs it at start-up
        Activity open = profile("Everyone");
        assertEquals("Ann", ((TextView) open.findViewById(R.id.name)).getText().toString());
        assertEquals("5550002222", ((TextView) open.findViewById(R.id.phone)).getText().toString());
        assertEquals("busy", ((TextView) open.findViewById(R.id.status)).getText().toString());
        // With scope "Everyone" the stored avatar, phone and status are shown.
        assertEquals(1, avatarWidth(open));
        LinearLayout media = open.findViewById(R.id.media);
        // Only the image/jpeg message adds a media view; the text message adds none.
        assertEquals(1, media.getChildCount());
        assertTrue(media.getChildAt(0) instanceof ImageView);

        Activity hidden = profile("Nobody");
        assertEquals("Ann", ((TextView) hidden.findViewById(R.id.name)).getText().toString());
        // With "Nobody" the status is blank and the avatar is not the stored one, while the name
        // is still shown.
        assertEquals("", ((TextView) hidden.findViewById(R.id.status)).getText().toString());
        assertNotEquals(1, avatarWidth(hidden));
    }
}
