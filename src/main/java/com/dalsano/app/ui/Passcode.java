/*
 * Handles PIN entry. When a PIN is complete it is checked against the PIN in PrefsManager, and the
 * screen either stores a first PIN, rejects a wrong one, starts a PIN change, or opens
 * MainActivity and closes itself. When the change flag is set, a correct PIN clears the stored
 * one, so the next completed entry is saved as the new PIN.
 */
package com.dalsano.app.ui;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.dalsano.app.MainActivity;
import com.dalsano.app.R;
import com.dalsano.app.ui2.PrefsManager;

public class Passcode extends Activity {
    TextView PinText;
    PinLockView mPinLockView;
    IndicatorDots mIndicatorDots;
    PrefsManager savePref;
    String passcode;
    Boolean flag;
    /**
     * Reads passcode and flag again on every completion rather than using the values from
     * onCreate, because a PIN change clears the passcode between entries.
     */
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            Log.d(TAG, "Pin complete");
            passcode = savePref.getPasscode();
            flag = savePref.getChangePassFlag();

            // With no stored PIN, whatever was typed becomes the PIN and the change flag is
            // cleared. Example: stored 1234 with the flag on; typing 1234 clears it, then typing
            // 5678 reaches this branch and saves 5678.
            if (passcode.equalsIgnoreCase("")) {

                if (!flag)
                    PinText.setText(R.string.Please_Enter_your_pin);
                savePref.setPasscode(pin);
                savePref.setChangePassFlag(false);
                openActivity();
            } else if (!passcode.equalsIgnoreCase(pin)) {
                Toast.makeText(Passcode.this, R.string.wrongpin, Toast.LENGTH_SHORT).show();
            } else {
                if (flag) {
                    PinText.setText(R.string.Please_Enter_your_new_pin);
                    savePref.setPasscode("");
                } else
                    openActivity();

            }
            // Clears the dots after every outcome, including a wrong PIN, so the next entry starts
            // empty.
            mPinLockView.resetPinLockView();
        }

        @Override
        public void onEmpty() {
            Log.d(TAG, "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            Log.d(TAG, "Pin changed, new length " + pinLength);
        }

        private void openActivity() {
            startActivity(new Intent(Passcode.this, MainActivity.class));
            // finish() removes this screen, so pressing back in MainActivity does not return to
            // the PIN prompt.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        savePref = new PrefsManager(this);

        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        mPinLockView.setPinLockListener(mPinLockListener);

        mIndicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        PinText = (TextView) findViewById(R.id.profile_name);

        // The prompt depends on the state: no PIN yet, a PIN change in progress, or a normal
        // unlock.
        passcode = savePref.getPasscode();
        flag = savePref.getChangePassFlag();
        if (passcode.equalsIgnoreCase("")) {
            PinText.setText(R.string.Please_Enter_your_pin);
        } else {
            if (flag)
                PinText.setText(R.string.Please_Enter_your_curr_pin);
            else
                PinText.setText(R.string.enter_pin);
        }


    }
}
