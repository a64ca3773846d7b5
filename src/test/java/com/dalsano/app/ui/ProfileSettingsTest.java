/*
 * Robolectric tests cover the profile, account, privacy, notification, change-number and security
 * screens. Each screen is built with buildActivity(...).setup() and checked through its views,
 * started intents, toasts, dialogs, preferences, the cached account and database paths. Most tests
 * begin with seedUser. It signs in and writes the account to the local cache, to the preferences,
 * and to user/<uid> together with a mobile-number index entry. Several dialogs built in code are
 * walked by child index, so these tests depend on the order of views in those dialogs. Work that
 * finishes later is awaited by polling with idle.
 */
package com.dalsano.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsano.app.AppTest;
import com.dalsano.app.R;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.model.Contact;
import com.dalsano.app.ui2.PrefsManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

public class ProfileSettingsTest extends AppTest {
    /**
     * The Robolectric application, used for preferences, the account cache, the content resolver
     * and system-service lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by seedUser, so tests that skip it leave this null.
     */
    private String uid;

    /** Signs in and stores the account in the cache and (with status "Busy") at user/<uid>. */
    private Contact seedUser() {
        uid = signIn("+15550001111");
        Contact me = new Contact();
        me.name = "Ann";
        me.mobile = "+15550001111";
        me.avata = "default";
        AccountManager.getInstance(app).saveUserInfo(me);
        new PrefsManager(app).setMobile(me.mobile);
        // The status is set after the cache save and before the database write.
        me.status.text = "Busy";
        FirebaseDatabase.getInstance().getReference("user/" + uid).setValue(me);
        // The index path is mobilenumber/<country code>/<number> and maps the number back to the
        // uid. The change-number test checks that this entry moves.
        FirebaseDatabase.getInstance().getReference("mobilenumber/+1/+15550001111").setValue(uid);
        idle();
        return me;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void userProfileShowsAccountSavesStatusAndOpensSettings() {
        seedUser();
        UserProfile p = Robolectric.buildActivity(UserProfile.class).setup().get();
        assertEquals("Phone: +15550001111", text(p, R.id.mobNumber));
        assertEquals("Busy", text(p, R.id.myStatus));

        click(p, R.id.updatestatus);
        // The status dialog's content root is walked by position: child 3 is the text field and
        // child 4 the save control. Reordering that dialog's views breaks these casts.
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) box.getChildAt(3)).setText("Happy");
        box.getChildAt(4).performClick();
        idle();
        assertEquals("Happy", text(p, R.id.myStatus));
        // Saving updates both the on-screen status and user/<uid>/status/text.
        assertEquals("Happy", read("user/" + uid + "/status/text"));

        click(p, R.id.changePin);
        assertEquals(Passcode.class.getName(), next(p));
        // Tapping change PIN sets the change-pass flag in preferences as well as starting
        // Passcode.
        assertTrue(new PrefsManager(app).getChangePassFlag());
        click(p, R.id.accountmain);
        assertEquals(AccountMain.class.getName(), next(p));
        click(p, R.id.notificationmain);
        assertEquals(Notification.class.getName(), next(p));
        click(p, R.id.abt);
        // The about row shows its fixed name-and-version text as a toast.
        assertEquals("Dalsano1.0.8", ShadowToast.getTextOfLatestToast());
        click(p, R.id.invite);
        assertEquals(Intent.ACTION_CHOOSER, next(p));
    }

    @Test
    public void userProfileSavesPickedAvatarSquareAt128px() throws Exception {
        seedUser();
        UserProfile p = Robolectric.buildActivity(UserProfile.class).setup().get();
        idle();
        click(p, R.id.img_avatar);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 by 200 source is not square, so a 128 by 128 result shows that the saved avatar
        // was both made square and resized.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        // registerInputStream makes openInputStream on this content uri return the PNG bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(p).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // The image work runs on a background thread; wait for its completion dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog; i++) {
            Thread.sleep(50);
            idle();
        }
        // The avatar is stored as a Base64 string under avata, so it is decoded back to a Bitmap
        // to check its size.
        byte[] saved = Base64.decode((String) read("user/" + uid + "/avata"), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(128, b.getWidth());
        assertEquals(128, b.getHeight());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The completion dialog's message is child 2 of its content root.
        assertEquals("Updated successfully!", ((TextView) ((ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2)).getText().toString());
    }

    @Test
    public void userProfileReportsAPickedAvatarItCannotDecode() throws Exception {
        seedUser();
        UserProfile p = Robolectric.buildActivity(UserProfile.class).setup().get();
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri text = Uri.parse("content://media/external/file/2");
        shadowOf(app.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("hello".getBytes()));
        // onActivityResult is called directly with request code 1994 instead of going through the
        // chooser.
        p.onActivityResult(1994, android.app.Activity.RESULT_OK, new Intent().setData(text));
        // No dialog has been opened before the result arrives, so the wait ends as soon as any
        // dialog appears.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Failed to update", ((TextView) box.getChildAt(2)).getText().toString());
        // After the failure the seeded avata value default is still stored.
        assertEquals("default", read("user/" + uid + "/avata"));
    }

    @Test
    public void accountMainOpensScreensAndDeletesVerifiedUser() {
        seedUser();
        AccountMain a = Robolectric.buildActivity(AccountMain.class).setup().get();
        click(a, R.id.tv_change_number);
        assertEquals(ChangeNumber.class.getName(), next(a));
        click(a, R.id.tv_security);
        assertEquals(Security.class.getName(), next(a));
        click(a, R.id.tv_privacy);
        assertEquals(PrivacyMain.class.getName(), next(a));
        click(a, R.id.tv_delete_account);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent verify = shadowOf(a).getNextStartedActivity();
        assertEquals(VerifyPhone.class.getName(), verify.getComponent().getClassName());
        assertEquals("1", verify.getStringExtra("delete_account_verification"));

        // A second instance built with Verified_for_deletion set to 1 carries out the deletion
        // during setup.
        Robolectric.buildActivity(AccountMain.class, new Intent().putExtra("Verified_for_deletion", "1")).setup();
        idle();
        // A successful deletion writes 1 to deleted/<uid>, signs the user out and clears the
        // application's user data.
        assertEquals(1L, read("deleted/" + uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void accountDeletionFailureKeepsDataAndToasts() {
        seedUser();
        // Deletion needs a recent sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Robolectric.buildActivity(AccountMain.class, new Intent().putExtra("Verified_for_deletion", "1")).setup();
        idle();
        assertEquals("Could not delete account. Please try later", ShadowToast.getTextOfLatestToast());
        // After the failure the same uid is still signed in and app data has not been cleared.
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertFalse(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void privacyChoiceIsSavedAndPreChecked() {
        seedUser();
        // A group entry is seeded so the test can show that saving a privacy choice keeps the
        // other children of user/<uid>.
        put("user/" + uid + "/group/g1", "g1");
        PrivacyMain p = Robolectric.buildActivity(PrivacyMain.class).setup().get();
        idle();
        assertEquals("Everyone", text(p, R.id.lastseenid));
        click(p, R.id.row_last_seen);
        // Item 2 of the last-seen list is the Nobody choice, as the label then shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("Nobody", text(p, R.id.lastseenid));
        assertEquals("Everyone", text(p, R.id.avataid));
        assertEquals("Nobody", AccountManager.getInstance(app).getUserInfo().status.lastseenScope);
        assertEquals("Nobody", read("user/" + uid + "/status/lastseenScope"));
        assertEquals("g1", read("user/" + uid + "/group/g1"));
        click(p, R.id.row_last_seen);
        // Reopening the dialog pre-checks the stored choice at position 2.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void privacyMainStopsListeningOnceLeft() {
        seedUser();
        org.robolectric.android.controller.ActivityController<PrivacyMain> c = Robolectric.buildActivity(PrivacyMain.class).setup();
        idle();
        // The screen is taken through a full teardown, so the later write to lastseenScope must
        // not change its label, which stays Everyone.
        c.pause().resume().pause().stop().destroy();
        put("user/" + uid + "/status/lastseenScope", "Nobody");
        idle();
        assertEquals("Everyone", text(c.get(), R.id.lastseenid));
    }

    @Test
    public void notificationShowsAndStoresTonesAndVibrate() {
        // There is no seedUser here: the vibrate values shown come from preferences set before the
        // screen is built.
        PrefsManager prefs = new PrefsManager(app);
        prefs.setVibLength("Long");
        prefs.setVibGrpLength("Short");
        Notification n = Robolectric.buildActivity(Notification.class).setup().get();
        assertEquals("Long", text(n, R.id.vib));
        assertEquals("Short", text(n, R.id.vib1));
        click(n, R.id.row_vibrate_grp);
        // Item 0 of the vibrate list is Off. Only the group setting changes, and the message
        // setting stays Long.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Off", text(n, R.id.vib1));
        assertEquals("Off", prefs.getVibGrpLength());
        assertEquals("Long", text(n, R.id.vib));

        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op denied, a tone row sends the user to the system page that
        // grants it, not to the ringtone picker.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        click(n, R.id.row_msg_tone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next(n));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        int[] rows = {R.id.row_msg_tone, R.id.row_grp_tone};
        int[] labels = {R.id.notify_msg_tone, R.id.notify_grp_tone};
        // Pass 0 uses the message tone row and pass 1 the group tone row. Each picked uri ends in
        // the pass number, so the two stored tones can be told apart.
        for (int i = 0; i < 2; i++) {
            click(n, rows[i]);
            Intent picker = shadowOf(n).getNextStartedActivity();
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
            Uri tone = Uri.parse("content://media/internal/audio/media/" + i);
            shadowOf(n).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
            assertEquals(tone.toString(), text(n, labels[i]));
        }
        assertEquals("content://media/internal/audio/media/0", prefs.getMsgTone());
        assertEquals("content://media/internal/audio/media/1", prefs.getGrpTone());
    }

    @Test
    public void changeNumberMovesTheSignInOnceTheSmsCodeVerifiesOrChangesNothing() {
        seedUser();
        ChangeNumber c = Robolectric.buildActivity(ChangeNumber.class).setup().get();
        assertEquals("+15550001111", text(c, R.id.current_number));
        EditText number = c.findViewById(R.id.edit_text_new_number);
        // Submitting an empty number sets a field error and leaves user/<uid>/mobile as seeded.
        click(c, R.id.button_change);
        assertEquals("Please enter mobile number", number.getError().toString());
        assertEquals("+15550001111", read("user/" + uid + "/mobile"));

        click(c, R.id.ccp);
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = countries.getListView();
        int uk = 0;
        while (!list.getAdapter().getItem(uk).toString().endsWith("(+44)")) uk++;
        shadowOf(countries).clickOnItem(uk);
        number.setText("7001234567");
        click(c, R.id.button_change);
        assertEquals(View.VISIBLE, c.findViewById(R.id.layoutVerification).getVisibility());
        EditText code = c.findViewById(R.id.edit_text_code);
        click(c, R.id.button_verify);
        assertEquals("Enter verification Code.", code.getError().toString());
        String sent = lastSmsCode();
        // Appending 0 to the code that was sent gives a wrong code. The number stays unchanged
        // everywhere that is checked.
        code.setText(sent + "0");
        click(c, R.id.button_verify);
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        assertEquals("+15550001111", read("user/" + uid + "/mobile"));
        assertEquals("+15550001111", text(c, R.id.current_number));

        code.setText(sent);
        click(c, R.id.button_verify);
        assertEquals("Number changed", ShadowToast.getTextOfLatestToast());
        // +44 plus 7001234567 gives +447001234567. That number must reach the user record, the
        // index, preferences, the cache and the label, and the old index entry must be removed.
        assertEquals("+447001234567", read("user/" + uid + "/mobile"));
        assertNull(read("mobilenumber/+1/+15550001111"));
        assertEquals(uid, read("mobilenumber/+44/+447001234567"));
        assertEquals("+447001234567", new PrefsManager(app).getMobile());
        assertEquals("+447001234567", AccountManager.getInstance(app).getUserInfo().mobile);
        assertEquals("+447001234567", text(c, R.id.current_number));
        click(c, R.id.btn_back);
        assertTrue(c.isFinishing());
        // After sign-out, the new number signs in as the same uid while the old number gets a
        // different one, showing the sign-in moved to the new number.
        FirebaseAuth.getInstance().signOut();
        assertEquals(uid, signIn("+447001234567"));
        assertNotEquals(uid, signIn("+15550001111"));
    }

    @Test
    public void securityChangePinOpensPasscode() {
        Security s = Robolectric.buildActivity(Security.class).setup().get();
        click(s, R.id.tv_change_pin);
        assertEquals(Passcode.class.getName(), next(s));
        // Change PIN on the security screen sets the same change-pass flag that the profile screen
        // sets.
        assertTrue(new PrefsManager(app).getChangePassFlag());
        click(s, R.id.btn_back);
        assertTrue(s.isFinishing());
    }
}
