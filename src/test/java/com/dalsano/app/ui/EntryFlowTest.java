/*
 * Robolectric tests for the start flow: the splash screen's routing, phone verification, the
 * walkthrough and the PIN screen. Where a route depends on stored state, the test writes it
 * through the shared PrefsManager before building the screen, then checks which activities were
 * started. Splash work waits on the main looper's clock, so splashAfterTwoSeconds advances it 2 s.
 * The SMS code-sent callback runs only on idle(), so sendCode leaves it pending while verifyPhone
 * lets it run, and codes are taken from lastSmsCode() rather than fixed.
 */
package com.dalsano.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalsano.app.AppTest;
import com.dalsano.app.MainActivity;
import com.dalsano.app.R;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.ui.WalkThrough.IntroActivity;
import com.dalsano.app.ui2.PrefsManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1-4: Splash, VerifyPhone, the walkthrough and the PIN screen. */
public class EntryFlowTest extends AppTest {
    /**
     * The same preferences the screens read; tests write them before building a screen so its
     * first routing decision sees them.
     */
    private final PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());

    private Splash splashAfterTwoSeconds() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Advances simulated time so the splash's delayed step, due within 2 s, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void newUserContinuesToVerifyPhoneAndSeesTerms() {
        Splash splash = splashAfterTwoSeconds();
        assertEquals("Welcome To Ping Me", ((TextView) splash.findViewById(R.id.tv_login)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.terms).getVisibility());
        splash.findViewById(R.id.btn_continue).performClick();
        // With no sign-up flag stored, Continue opens VerifyPhone.
        assertEquals(VerifyPhone.class.getName(), next(splash));
        // The terms handler is called directly with a null View; it opens the privacy page by URL.
        splash.termsAndServices(null);
        assertEquals("https://messenger.example/privacy.html", shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void newerVersionInDatabaseAsksToUpdateThenGoesOnToPasscode() {
        // A version value in the database makes the splash show an update dialog.
        FirebaseDatabase.getInstance().getReference("ver").setValue("1.0.9");
        prefs.setMobSignUp(true);
        prefs.setPasscode("1234");
        Splash splash = splashAfterTwoSeconds();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Positive opens the store page for the package.
        assertEquals("market://details?id=com.dalsano.app", shadowOf(splash).getNextStartedActivity().getDataString());
        // Negative then continues the normal route, to Passcode here since a PIN is stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Passcode.class.getName(), next(splash));
    }

    @Test
    public void signedUpUserGoesOnWithoutTheDatabaseVersion() {
        // With no version node the route still goes on to Passcode.
        put("ver", null);
        prefs.setMobSignUp(true);
        prefs.setPasscode("1234");
        assertEquals(Passcode.class.getName(), next(splashAfterTwoSeconds()));
    }

    /** Types the name and number and taps Send; the code-sent callback waits for idle(). */
    private VerifyPhone sendCode(ActivityController<VerifyPhone> controller, String name, String number) {
        // No idle() here, so the code-sent callback is still pending when this returns.
        VerifyPhone screen = controller.get();
        ((EditText) screen.findViewById(R.id.edit_text_name)).setText(name);
        ((EditText) screen.findViewById(R.id.edit_text_phone)).setText(number);
        screen.findViewById(R.id.button_send_verification).performClick();
        return screen;
    }

    private VerifyPhone verifyPhone(Intent intent, String name, String number) {
        // idle() runs the code-sent callback, so a code has been sent before Verify is tapped.
        VerifyPhone screen = sendCode(Robolectric.buildActivity(VerifyPhone.class, intent).setup(), name, number);
        idle();
        return screen;
    }

    @Test
    public void signInWritesTheUserAndOpensTheIntro() {
        // Page_Heading sets the heading text.
        ActivityController<VerifyPhone> controller = Robolectric.buildActivity(VerifyPhone.class, new Intent().putExtra("Page_Heading", "Sign up")).setup();
        VerifyPhone screen = sendCode(controller, "Ana", "5550001111");
        assertEquals("Sign up", ((TextView) screen.findViewById(R.id.page_heading)).getText().toString());
        // The typed 10-digit number is shown with +1 in front, e.g. 5550001111 becomes
        // +15550001111.
        assertEquals("+15550001111", ((TextView) screen.findViewById(R.id.mobilenumber)).getText().toString());
        // The user leaves to read the SMS and comes back.
        controller.pause().stop().restart().resume();
        // The code-sent callback is delivered only now, after the screen has resumed.
        idle();
        ((EditText) screen.findViewById(R.id.edit_text_code)).setText(lastSmsCode());
        click(screen, R.id.button_verify);
        // Newest first: the intro, then onCreate's permission request, and no Passcode.
        assertEquals(IntroActivity.class.getName(), next(screen));
        // The permission request shows up as the framework's request action, not as an activity
        // class.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(screen));
        String uid = FirebaseAuth.getInstance().getUid();
        // After verification the uid is kept in preferences, and the name in the local account and
        // under user/<uid>/name.
        assertEquals(uid, prefs.getUID());
        assertEquals("Ana", AccountManager.getInstance(screen).getUserInfo().name);
        assertEquals("Ana", read("user/" + uid + "/name"));
        // The number is indexed by country code, then by full number, and maps back to the uid.
        assertEquals(uid, read("mobilenumber/+1/+15550001111"));
    }

    @Test
    public void verifyTappedBeforeTheCodeIsSentIsRefused() {
        // Without idle() no code has been sent yet, so any code is refused with the same toast as
        // a wrong one.
        VerifyPhone screen = sendCode(Robolectric.buildActivity(VerifyPhone.class).setup(), "Ana", "5550001111");
        ((EditText) screen.findViewById(R.id.edit_text_code)).setText("123456");
        click(screen, R.id.button_verify);
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldsWrongCodeAndDenialAreRefused() {
        // An empty number puts an error on the phone field.
        VerifyPhone screen = verifyPhone(new Intent(), "Ana", "");
        assertNotNull(((EditText) screen.findViewById(R.id.edit_text_phone)).getError());
        // An empty name puts an error on the name field.
        screen = verifyPhone(new Intent(), "", "5550001111");
        assertNotNull(((EditText) screen.findViewById(R.id.edit_text_name)).getError());
        screen = verifyPhone(new Intent(), "Ana", "5550001111");
        // Verify with no code entered puts an error on the code field.
        screen.findViewById(R.id.button_verify).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.edit_text_code)).getError());
        String code = lastSmsCode();
        ((EditText) screen.findViewById(R.id.edit_text_code)).setText(code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.button_verify).performClick();
        idle();
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        // Counts the stub's log entries first, so index sent is the first entry written by the
        // resend.
        int sent = ShadowLog.getLogsForTag("FirebaseAuthStub").size();
        screen.resendOTP(null);
        // The resend uses the number already entered.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuthStub").get(sent).msg.contains("+15550001111"));
        // verifyAgain goes back to the number entry layout.
        screen.verifyAgain(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutPhone).getVisibility());
        // A denied result for request 1 closes the screen.
        screen.onRequestPermissionsResult(1, new String[]{"x"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletionModeOnlyReverifies() {
        // delete_account_verification turns Verify into a confirmation for account deletion; the
        // heading still comes from Page_Heading.
        Intent intent = new Intent().putExtra("delete_account_verification", "1").putExtra("Page_Heading", "Confirm");
        VerifyPhone screen = verifyPhone(intent, "Ana", "5550001111");
        assertEquals("Confirm", ((TextView) screen.findViewById(R.id.page_heading)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_text_code)).setText(lastSmsCode());
        screen.findViewById(R.id.button_verify).performClick();
        idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        // In this mode Verify opens AccountMain carrying Verified_for_deletion instead of the
        // intro.
        assertEquals(AccountMain.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("Verified_for_deletion"));
    }

    @Test
    public void introSkipAndDoneOpenPasscode() {
        // Skip on the first page goes straight to Passcode.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        clickText(intro.getWindow().getDecorView(), "Skip");
        assertEquals(Passcode.class.getName(), next(intro));
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        // idle() after each Next lets the page change settle before the next button is looked up
        // by text; Done appears after two Next taps.
        clickText(intro.getWindow().getDecorView(), "Next");
        idle();
        clickText(intro.getWindow().getDecorView(), "Next");
        idle();
        clickText(intro.getWindow().getDecorView(), "Done");
        assertEquals(Passcode.class.getName(), next(intro));
    }

    private Passcode typePin(Passcode screen, String pin) {
        // Taps one keypad key per digit, found by its text inside pin_lock_view.
        for (char c : pin.toCharArray()) clickText(screen.findViewById(R.id.pin_lock_view), String.valueOf(c));
        return screen;
    }

    @Test
    public void firstPinIsStoredThenUnlocksAndWrongPinIsRefused() {
        // With no PIN stored, the first full entry becomes the PIN and opens MainActivity.
        Passcode screen = typePin(Robolectric.buildActivity(Passcode.class).setup().get(), "2468");
        assertEquals("2468", prefs.getPasscode());
        assertEquals(MainActivity.class.getName(), next(screen));
        // A new screen now checks against 2468; 1111 is refused with a toast and starts nothing.
        screen = typePin(Robolectric.buildActivity(Passcode.class).setup().get(), "1111");
        assertEquals(screen.getString(R.string.wrongpin), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // The same screen still accepts the right PIN after a wrong one.
        assertEquals(MainActivity.class.getName(), next(typePin(screen, "2468")));
    }

    @Test
    public void changeFlagAsksCurrentPinThenStoresTheNewOne() {
        prefs.setPasscode("2468");
        prefs.setChangePassFlag(true);
        // With the change flag set, the current PIN is asked first; a correct entry switches the
        // prompt to the new PIN.
        Passcode screen = typePin(Robolectric.buildActivity(Passcode.class).setup().get(), "2468");
        assertEquals(screen.getString(R.string.Please_Enter_your_new_pin), ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
        // The second entry is stored, the flag is cleared and MainActivity opens.
        typePin(screen, "1357");
        assertEquals("1357", prefs.getPasscode());
        assertEquals(false, prefs.getChangePassFlag());
        assertEquals(MainActivity.class.getName(), next(screen));
    }
}
