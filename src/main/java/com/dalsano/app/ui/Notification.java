/*
 * Lets the user pick notification tones and vibration settings for messages and for groups,
 * storing each choice in PrefsManager and showing it in four labels. onCreate must run first,
 * since it creates savePref and finds the labels that the handlers and onActivityResult write to.
 * The tone handlers launch the system ringtone picker. onActivityResult tells the two picks apart
 * by request code, saves the URI and also makes it the system default notification sound. The
 * vibration handlers open a choice dialog; a click saves the label and changes the device ringer
 * mode through AudioManager.
 */
package com.dalsano.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsano.app.R;
import com.dalsano.app.ui2.BaseActivity;
import com.dalsano.app.ui2.PrefsManager;

public class Notification extends BaseActivity {

    /**
     * Created in onCreate; every handler reads or writes the stored tone and vibration values
     * through it.
     */
    PrefsManager savePref;
    TextView notification_grp_tone, vib, vib1;
    AudioManager audioManager;
    TextView notification_msg_tone;
    /**
     * Holds the last picked URI as a string, or null when the picker returned no URI. Both request
     * codes share it, so it holds whichever pick came last.
     */
    private String chosenRingtone;

    public void back(View view) {
        onBackPressed();
    }

    /**
     * Request code 6 marks a group tone pick in onActivityResult. Below Android M neither branch
     * runs, so the tap has no effect.
     */
    public void grpToneSelect(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Saving a pick also sets the system default sound, which needs the write-settings
            // permission. Without it the user is sent to that settings screen instead of the
            // picker; onActivityResult ignores its request code 200.
            if (!Settings.System.canWrite(getApplicationContext())) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName())), 200);
                Toast.makeText(this, "Please allow permission", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                // A null existing URI opens the picker with no tone marked as current.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                this.startActivityForResult(intent, 6);
            }
        }
    }

    /**
     * Follows the same flow as grpToneSelect, but request code 5 routes the result to the message
     * tone.
     */
    public void msgToneSelect(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName())), 200);
                Toast.makeText(this, "Please allow permission", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                this.startActivityForResult(intent, 5);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns something other than RESULT_OK and leaves prefs and labels as
        // they were.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                chosenRingtone = uri.toString();
                // The value is saved first and then shown; the second setText overwrites the
                // first, so the label ends as the raw URI string.
                savePref.setMsgTone(chosenRingtone);
                notification_msg_tone.setText(savePref.getMsgTone());
                notification_msg_tone.setText(chosenRingtone);
                // Replaces the device-wide default notification sound, not just this app's
                // setting, which is why the permission was checked before the picker opened.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);

            } else {
                // The picker returns a null URI when the user chooses no tone; then nothing is
                // saved.
                chosenRingtone = null;
            }

        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                chosenRingtone = uri.toString();
                savePref.setGrpTone(chosenRingtone);
                notification_grp_tone.setText(savePref.getGrpTone());
                notification_grp_tone.setText(chosenRingtone);
                // Message and group picks both set the same system default, so whichever pick came
                // later wins device-wide.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);

            } else {
                chosenRingtone = null;
            }
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_main);
        savePref = new PrefsManager(this);
        notification_msg_tone = (TextView) findViewById(R.id.notify_msg_tone);
        notification_grp_tone = (TextView) findViewById(R.id.notify_grp_tone);
        vib = (TextView) findViewById(R.id.vib);
        vib1 = (TextView) findViewById(R.id.vib1);


        // Labels start from stored values, so they show choices from earlier sessions.
        notification_msg_tone.setText(savePref.getMsgTone());
        notification_grp_tone.setText(savePref.getGrpTone());
        vib.setText(savePref.getVibLength());
        vib1.setText(savePref.getVibGrpLength());

    }

    public void vibrateSelect(View view) {


        // The == checks below compare against these same literals. String literals are interned,
        // so identity comparison matches here.
        final CharSequence[] items = {"Off", "Default", "Short", "Long"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vibrate");

        // Passing -1 opens the dialog with no item checked. Each click acts at once and the dialog
        // stays open until it is dismissed.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

                if (items[which] == "Off") {
                    // Ringer mode is device-wide: Off silences the phone, Default sets
                    // vibrate-only, and Short and Long set normal mode, so only the stored label
                    // tells Short from Long.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    savePref.setVibLength("Off");
                } else if (items[which] == "Default") {
                    savePref.setVibLength("Default");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    vib.setText(items[which]);
                } else if (items[which] == "Short") {
                    savePref.setVibLength("Short");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    vib.setText(items[which]);
                } else if (items[which] == "Long") {
                    savePref.setVibLength("Long");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    vib.setText(items[which]);
                } else {
                    return;
                }
                // Reads back the stored value, so the label shows what was saved, including for
                // Off, where no earlier setText ran.
                vib.setText(savePref.getVibLength());
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Group counterpart of vibrateSelect; it writes the group vibration pref and vib1.
     */
    public void vibrateSelectGrp(View view) {


        final CharSequence[] items = {"Off", "Default", "Short", "Long"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Vibrate");

        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Unlike vibrateSelect, Short and Long here set vibrate mode, so a group pick can
                // override the ringer mode chosen for messages, and the reverse.
                if (items[which] == "Off") {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    savePref.setVibGrpLength("Off");
                    vib1.setText(items[which]);
                } else if (items[which] == "Default") {
                    savePref.setVibGrpLength("Default");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    vib1.setText(items[which]);
                } else if (items[which] == "Short") {
                    savePref.setVibGrpLength("Short");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    vib1.setText(items[which]);
                } else if (items[which] == "Long") {
                    savePref.setVibGrpLength("Long");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    vib1.setText(items[which]);
                } else {
                    return;
                }
                vib1.setText(savePref.getVibGrpLength());
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
