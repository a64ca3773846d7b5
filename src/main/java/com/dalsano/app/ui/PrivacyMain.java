/*
 * Shows and edits who can see the user's profile photo, status and last seen. Each scope lives in
 * the Contact from AccountManager and in the user's node in Firebase. onResume shows the cached
 * copy and attaches a listener that replaces it with the database copy whenever that copy changes.
 * Tapping a row opens a three-choice dialog, and the chosen value is written to the cache, the
 * database and the labels. prefHelper and userDB are set in onResume, so the dialogs and the
 * listener depend on it having run.
 */
package com.dalsano.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.Contact;
import com.dalsano.app.ui2.BaseActivity;

public class PrivacyMain extends BaseActivity {

    TextView avataScope, statusScope, lastseenScope;

    private DatabaseReference userDB;
    /**
     * The current account; each database snapshot replaces it, and setVisibilityfor edits it in
     * place before saving.
     */
    private Contact myAccount;
    AccountManager prefHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_main);

        avataScope = (TextView) findViewById(R.id.avataid);
        statusScope = (TextView) findViewById(R.id.statusid);
        lastseenScope = (TextView) findViewById(R.id.lastseenid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume. The listener fires once with the current data and again on
        // each change, until onPause removes it.
        userDB = FirebaseDatabase.getInstance().getReference().child("user").child(AppConstants.UID);
        userDB.addValueEventListener(userListener);

        prefHelper = AccountManager.getInstance(this);
        myAccount = prefHelper.getUserInfo();
        // Cached values show at once, before the first snapshot arrives.
        avataScope.setText(myAccount.avataScope);
        statusScope.setText(myAccount.status.statusScope);
        lastseenScope.setText(myAccount.status.lastseenScope);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so listeners do not pile up across resumes.
        userDB.removeEventListener(userListener);
    }

    private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The whole user node is mapped into Contact and cached, so scopes changed elsewhere
            // also reach the local copy.
            myAccount = dataSnapshot.getValue(Contact.class);
            prefHelper.saveUserInfo(myAccount);
            avataScope.setText(myAccount.avataScope);
            statusScope.setText(myAccount.status.statusScope);
            lastseenScope.setText(myAccount.status.lastseenScope);

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Only logs the error; the labels keep their cached values.
            Log.e(UserProfile.class.getName(), "loadPost:onCancelled", databaseError.toException());
        }
    };

    public void lastSeen(View view) {
        showAlertDialog("Last Seen");

    }

    public void profilepic(View view) {
        showAlertDialog("Profile Photo");
    }

    /**
     * val must equal one of the three dialog titles. Any other value still saves the account and
     * uploads its unchanged scopes.
     */
    private void setVisibilityfor(String val, String selection) {
        // Matching ignores case, and the callers pass the exact dialog titles.
        if (val.equalsIgnoreCase("Last Seen"))
            myAccount.status.lastseenScope = selection;
        else if (val.equalsIgnoreCase("Profile Photo"))
            myAccount.avataScope = selection;
        else if (val.equalsIgnoreCase("Status"))
            myAccount.status.statusScope = selection;
        prefHelper.saveUserInfo(myAccount);
        // Only the scope fields are written, so the rest of the user node (groups, push token)
        // stays. The write also triggers userListener, which saves and redraws again.
        userDB.child("avataScope").setValue(myAccount.avataScope);
        userDB.child("status").child("statusScope").setValue(myAccount.status.statusScope);
        userDB.child("status").child("lastseenScope").setValue(myAccount.status.lastseenScope);

        // Labels are updated at once rather than waiting for the listener to echo the write.
        avataScope.setText(myAccount.avataScope);
        statusScope.setText(myAccount.status.statusScope);
        lastseenScope.setText(myAccount.status.lastseenScope);
    }

    private void showAlertDialog(final String val) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // val is both part of the title and the key that selects which scope is read and written.
        alertDialogBuilder.setTitle("who can see your " + val);
        final String[] items = {"Everyone", "Contacts", "Nobody"};
        // Preselects the stored choice, so the dialog opens on the current setting.
        int checkedItem = getDefaultVisibility(val);

        alertDialogBuilder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the item's index, 0 to 2, in the order of items. A click saves at once
                // without closing the dialog.
                switch (which) {
                    case 0:
                        setVisibilityfor(val, items[0]);
                        break;
                    case 1:
                        setVisibilityfor(val, items[1]);
                        break;
                    case 2:
                        setVisibilityfor(val, items[2]);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        // Tapping outside closes the dialog; clicks have already saved, so closing only ends the
        // choice.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Index of the stored scope in the choice list; unknown values select "Everyone"
    private int getDefaultVisibility(String which) {
        // Every branch below sets index, so this starting value is never returned. Example: a
        // stored last seen of "contacts" matches "Contacts" ignoring case and gives 1.
        int index = 2;
        // Reads the cached copy, which onResume and the listener keep current.
        Contact Item = prefHelper.getUserInfo();

        if (which.equalsIgnoreCase("Last Seen")) {
            String lastSeenScope = Item.status.lastseenScope;
            if (lastSeenScope.equalsIgnoreCase("Everyone")) {
                index = 0;
            } else if (lastSeenScope.equalsIgnoreCase("Contacts")) {
                index = 1;
            } else if (lastSeenScope.equalsIgnoreCase("Nobody")) {
                index = 2;
            } else {
                index = 0;
            }

        } else if (which.equalsIgnoreCase("Profile Photo")) {
            String avataScope = Item.avataScope;
            if (avataScope.equalsIgnoreCase("Everyone")) {
                index = 0;
            } else if (avataScope.equalsIgnoreCase("Contacts")) {
                index = 1;
            } else if (avataScope.equalsIgnoreCase("Nobody")) {
                index = 2;
            } else {
                index = 0;
            }

        } else if (which.equalsIgnoreCase("Status")) {
            String statusScope = Item.status.statusScope;
            if (statusScope.equalsIgnoreCase("Everyone")) {
                index = 0;
            } else if (statusScope.equalsIgnoreCase("Contacts")) {
                index = 1;
            } else if (statusScope.equalsIgnoreCase("Nobody")) {
                index = 2;
            } else {
                index = 0;
            }
        } else {
            index = 0;
        }

        return index;
    }

    public void status(View view) {
        showAlertDialog("Status");
    }

    public void goBacktoAcc(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
