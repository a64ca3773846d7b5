/*
 * Account settings screen that links to the phone-number change, security and privacy screens and
 * runs a two-step account deletion. Tapping delete shows a confirmation dialog, and its yes button
 * opens VerifyPhone with a deletion flag. When this activity is started with the extra
 * Verified_for_deletion set to "1", onCreate deletes the signed-in Firebase user. Before the
 * delete request, a marker at deleted/<uid> in the Realtime Database is set and
 * AppConstants.User_Delete is raised. Success wipes all local app data; failure removes the marker
 * and shows a toast.
 */
package com.dalsano.app.ui;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.ui2.BaseActivity;

public class AccountMain extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_main);
        Bundle extras = getIntent().getExtras();
        String verifiedForDeletion = "";

        try {
            // getExtras returns null when the intent carries no extras; the NullPointerException
            // this causes is caught, so the value stays empty and no deletion runs.
            verifiedForDeletion = extras.getString("Verified_for_deletion");
        } catch (NullPointerException e) {
        }

        // The constant-first comparison gives false for a missing or null extra instead of
        // throwing, and only the exact string "1" triggers deletion.
        if ("1".equals(verifiedForDeletion)) {
            deleteVerifiedUser();
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
      The method goes to the activity to change the phone number.
    */
    public void changeNum(View view) {
        startActivity(new Intent(AccountMain.this, ChangeNumber.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void goToSec(View view) {
        startActivity(new Intent(AccountMain.this, Security.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    public void goBack(View view) {
        onBackPressed();
    }

    public void deleteAccount_clicked(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_acc_del_heading);
        builder.setMessage(R.string.confirm_acc_del );

        builder.setIcon(R.drawable.delete);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion does not start here; it waits for the phone to be verified again.
                reauthenticateUser();
            }
        });

        // The negative button has no listener, so choosing no only dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);

        AlertDialog dialoginstancee	= builder.create();
        dialoginstancee.show();

        // getButton returns the dialog's buttons only after the dialog has been shown, so the
        // recoloring must come after show().
        Button no = dialoginstancee.getButton(DialogInterface.BUTTON_NEGATIVE);
        no.setTextColor(Color.BLACK);


        Button yes = dialoginstancee.getButton(DialogInterface.BUTTON_POSITIVE);
        yes.setTextColor(Color.BLACK);

    }

    /*
     * Re-authenticating the user by taking them to the verify phone screen
     * and only allowing them to verify for deletion session.
     * */
    private void reauthenticateUser() {

        Intent intent = new Intent(AccountMain.this, VerifyPhone.class);
        // Marks the verification as a deletion session and supplies the heading text shown on the
        // verify screen.
        intent.putExtra("delete_account_verification", "1");
        intent.putExtra("Page_Heading", "Verify your phone number to delete account");
        startActivity(intent);

        return;
    }

    /////////////////////////DELETE USER METHOD///////////////////////////////////////////////////////////////////////


    private void deleteVerifiedUser() {

        // Requires a signed-in user, because its uid keys both the marker and its rollback.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uuid = user.getUid();
        // The deleted marker is written before the account deletion is requested. It is removed
        // again if deletion fails.
        updateFirebase(uuid);


        // Raised before the asynchronous delete and not reset in either outcome here.
        AppConstants.User_Delete = true;

        user.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Wipes all local data of the app
                            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                            // clearApplicationUserData removes the app's stored data and ends the
                            // app's process, so this is the last step on success.
                            am.clearApplicationUserData();

                        } else {
                            // On failure local data is kept, the marker is removed and the user is
                            // shown this message.
                            FirebaseDatabase.getInstance().getReference().child("deleted").child(uuid).removeValue();
                            Toast.makeText(getApplicationContext(), "Could not delete account. Please try later", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });

    }

    // MARKING USER AS DELETED METHOD
    private void updateFirebase( String UID) {
        // Writes the value 1 without waiting for the write to complete; the delete request starts
        // right after this returns.
        FirebaseDatabase.getInstance().getReference().child("deleted").child(UID).setValue(1);
    }

    /**
     * Goes to the PrivacyMain Activity
     */
    public void goToPrivacy(View view) {
        startActivity(new Intent(AccountMain.this, PrivacyMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

}
