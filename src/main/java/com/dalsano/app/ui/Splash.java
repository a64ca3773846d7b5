/*
 * Startup screen that creates the app folders and shows the welcome area after two seconds.
 * Returning users are then sent through a version check to the next screen. The latest version
 * string is read in the background from the database "ver" node and compared with versionLocal. A
 * newer remote version shows an update dialog; otherwise goToNextPage chooses between VerifyPhone
 * and Passcode. Users who have not signed up see the terms area and reach the check only when
 * f_continue runs, and onDestroy drops the pending tasks and the listener.
 */
package com.dalsano.app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.ui2.PrefsManager;

import java.io.File;

public class Splash extends AppCompatActivity {
    File filePathString, filePathString1;
    TextView tv, tv_login;
    RelativeLayout rellay1, rellay2;
    LinearLayout terms;
    PrefsManager savePref;
    /**
     * versionPS holds the database value; the fields ending in 1 are copies with whitespace
     * removed.
     */
    String versionPS, versionLocal, versionPS1, versionLocal1;
    Handler handler = new Handler();
    Handler handler1 = new Handler();

    private FirebaseAuth mAuth;
    private FirebaseUser user;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private DatabaseReference dbRef;
    private ValueEventListener versionListener;

    /**
     * Runs about 2 s after onCreate; the terms area appears only for users who have not yet signed
     * up by phone.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            rellay1.setVisibility(View.VISIBLE);
            if (!savePref.getMobSignUp()) {
                terms.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Posted with the same delay on a separate handler. For signed-up users it starts the version
     * check, so they move on without a tap.
     */
    Runnable runnable1 = new Runnable() {
        @Override
        public void run() {


            if (savePref.getMobSignUp()) {
                tv_login.setText("Welcome Back!");
                // versionPS is filled asynchronously by versionAppinit; while it is still null
                // checkversionofApp goes straight on.
                checkversionofApp();
            } else {

                tv_login.setText("Welcome To Ping Me");
            }
        }
    };

    private void buildAlertMessageUpdate() {
        String title = getResources().getString(R.string.update_title);
        String message = getResources().getString(R.string.update_app);

        String positive = getResources().getString(R.string.yes);
        String negative = getResources().getString(R.string.no);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the user must pick an answer. Yes opens the store and stays on this
        // screen; No goes on.
        builder.setCancelable(false);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                String appPackageName = getPackageName();
                try {
                    // The market: scheme needs a store app; if none handles it,
                    // ActivityNotFoundException falls back to the web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                goToNextPage();
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // getButton only returns buttons after show(), so these lines must stay below it.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    private void checkversionofApp() {
        // No database value yet (read not back, e.g. offline): nothing to compare, so go on.
        if (versionPS == null) {
            goToNextPage();
            return;
        }
        // The versions are compared part by part, a missing part counting as 0, so "1.0.10" is
        // older than "1.1.0". Any character other than digits, dots and spaces makes parseInt
        // throw NumberFormatException.
        versionLocal1 = versionLocal.replaceAll("\\s+", "");
        versionPS1 = versionPS.replaceAll("\\s+", "");
        String[] localParts = versionLocal1.split("[.]"), psParts = versionPS1.split("[.]");

        int localVerCode = 0, psVerCode = 0;
        // The loop stops at the first part that differs. Example: local 1.0.8 against remote
        // 1.0.9: 1 and 0 match, then 8 is below 9, so psVerCode is larger and the update dialog
        // shows.
        for (int k = 0; localVerCode == psVerCode && k < Math.max(localParts.length, psParts.length); k++) {
            localVerCode = k < localParts.length ? Integer.parseInt(localParts[k]) : 0;
            psVerCode = k < psParts.length ? Integer.parseInt(psParts[k]) : 0;
        }

        // Equal versions and a newer local build both go on without a prompt.
        if (localVerCode > psVerCode) {
            goToNextPage();
        } else if (psVerCode > localVerCode) {
            buildAlertMessageUpdate();

        } else
            goToNextPage();
    }

    private void goToNextPage() {
        Intent i;
        // The PIN screen opens only when the user has signed up by phone and has set a PIN;
        // otherwise phone verification opens.
        if (!savePref.getMobSignUp() || savePref.getPasscode().equalsIgnoreCase("")) {
            i = new Intent(this, VerifyPhone.class);
        } else
            i = new Intent(this, Passcode.class);
        startActivity(i);
        // finish() keeps the splash out of the back stack.
        finish();
    }

    private void versionAppinit() {
        dbRef = FirebaseDatabase.getInstance().getReference().child("ver");
        // keepSynced keeps this node's copy in the local cache synced even when no listener is
        // attached.
        dbRef.keepSynced(true);

        versionListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The cast expects the node to hold a string. The value is used only by a check
                // that runs after it arrives.
                versionPS = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        dbRef.keepSynced(true);
    }

    public void f_continue(View view) {
        checkversionofApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        FolderCreate();

        savePref = new PrefsManager(this);
        // This build's version, compared with the database value; digits and dots only, so the
        // parser in checkversionofApp accepts it.
        versionLocal = "1.0.8";

        rellay1 = (RelativeLayout) findViewById(R.id.rellay1);
        terms = (LinearLayout) findViewById(R.id.terms);

        // Both tasks run on the main thread after about 2 s.
        handler.postDelayed(runnable, 2000);
        handler1.postDelayed(runnable1, 2000);

        tv = (TextView) findViewById(R.id.textView_terms);
        tv_login = (TextView) findViewById(R.id.tv_login);


        SpannableString content1 = new SpannableString(" Terms and Service");
        // The span starts at index 1, so the leading space is not underlined.
        content1.setSpan(new UnderlineSpan(), 1, content1.length(), 0);
        tv.setText(content1);

        versionAppinit();
    }

    @Override
    protected void onDestroy() {
        // The 2 s tasks and the version listener must not outlive this screen.
        handler.removeCallbacks(runnable);
        handler1.removeCallbacks(runnable1);
        dbRef.removeEventListener(versionListener);
        super.onDestroy();
    }

    /**
     * Folders are created under the app's external files directory; each mkdir creates only that
     * one level. Any failure, such as a null directory when external storage is unavailable, is
     * caught and printed.
     */
    public void FolderCreate() {
        try {
            filePathString1 = getExternalFilesDir(null);
            if (!filePathString1.exists())
                filePathString1.mkdir();

            // filePathString is reused for each subfolder, so after this method it points to
            // Images.
            filePathString = new File(filePathString1.getAbsolutePath() + File.separator + "soundS");

            if (!filePathString.exists())
                filePathString.mkdir();

            filePathString = new File(filePathString1.getAbsolutePath() + File.separator + "soundR");
            if (!filePathString.exists())
                filePathString.mkdir();

            filePathString = new File(filePathString1.getAbsolutePath() + File.separator + "VCF_DIRECTORY");
            if (!filePathString.exists())
                filePathString.mkdir();

            filePathString = new File(filePathString1.getAbsolutePath() + File.separator + "Images");
            if (!filePathString.exists())
                filePathString.mkdir();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void termsAndServices(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/privacy.html")));
    }
}
