/*
 * Shows the signed-in user's profile and lets the user edit the status text and avatar or open
 * other screens. onCreate first fills the views from the Contact cached by AccountManager. A
 * one-time read of user/<AppConstants.UID> then replaces myAccount, refreshes the views and saves
 * the fresh Contact back to the cache. A status edit writes only status/text. A picked image goes
 * through onActivityResult, is shrunk and Base64-encoded on a background thread, and is written to
 * avata, and the cache is updated only after that write succeeds. myAccount, userDB and context
 * are shared by the click handlers and callbacks, and onCreate sets all three.
 */
package com.dalsano.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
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
import com.dalsano.app.ui2.ImageUtils;
import com.dalsano.app.ui2.PrefsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

public class UserProfile extends BaseActivity {
    private Context context;
    ImageView avatar;
    TextView tvUserName, tvmobNumber, myStatus;
    LinearLayout lichangePin, aboutLayout, invite, updatestatus, accountmain, notimain;
    private Contact myAccount;
    private DatabaseReference userDB;
    private FirebaseAuth mAuth;
    /**
     * Written by the background image task: it holds the picked image after JPEG compression,
     * before it is decoded again for cropping.
     */
    byte[] BYTE;
    /**
     * A new stream is created on each image pick, so bytes from an earlier pick are not mixed into
     * the next encoding.
     */
    ByteArrayOutputStream bytearrayoutputstream;
    /**
     * Request code for the image chooser; onActivityResult acts only on a result that carries this
     * code together with RESULT_OK.
     */
    private static final int PICK_IMAGE = 1994;
    private LovelyProgressDialog waitingDialog;
    PrefsManager savePref;


    /**
     * Draws an avatar string into the avatar view: the literal "default" selects the bundled
     * drawable, and any other value is treated as Base64 image bytes. A null string, bad Base64 or
     * a failing rounding step throws, the exception is swallowed, and the previous picture stays
     * in place. The context parameter, not the field, is what gets passed to ImageUtils.
     */
    private void setImageAvatar(Context context, String imgAvata) {
        try {
            Resources res = this.getResources();
            Bitmap src;
            if (imgAvata.equals("default")) {
                src = BitmapFactory.decodeResource(res, R.drawable.default_avata);
            } else {
                byte[] data = Base64.decode(imgAvata, Base64.DEFAULT);
                src = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            avatar.setImageDrawable(ImageUtils.roundedImage(context, src));
        } catch (Exception e) {

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_main);

        // Starts the server read early. Firebase delivers its callback on the main thread, so it
        // cannot run until onCreate returns, and by then the views and context below are assigned.
        userDB= FirebaseDatabase.getInstance().getReference().child("user").child(AppConstants.UID);
        userDB.addListenerForSingleValueEvent(userListener);

        mAuth = FirebaseAuth.getInstance();
        savePref = new PrefsManager(this);
        context = this;
        avatar = (ImageView) findViewById(R.id.img_avatar);
        tvUserName = (TextView) findViewById(R.id.tv_username);
        tvmobNumber =  (TextView) findViewById(R.id.mobNumber);
        myStatus = (TextView) findViewById(R.id.myStatus);
        lichangePin = (LinearLayout) findViewById(R.id.changePin);
        aboutLayout = (LinearLayout) findViewById(R.id.abt);
        invite = (LinearLayout) findViewById(R.id.invite);
        updatestatus = (LinearLayout) findViewById(R.id.updatestatus);
        accountmain = (LinearLayout) findViewById(R.id.accountmain);
        notimain = (LinearLayout) findViewById(R.id.notificationmain);
        avatar.setOnClickListener(onAvatarClick);

        lichangePin.setOnClickListener(onChangePinClick);
        aboutLayout.setOnClickListener(onAbtClick);
        invite.setOnClickListener(onInviteClick);
        updatestatus.setOnClickListener(onStatusClick);
        accountmain.setOnClickListener(onAccClick);
        notimain.setOnClickListener(onNotiClick);




        // The cached copy fills the screen at once, so it is not blank while the server read is
        // pending; unlike the listener, this shows the phone number without the "Phone: " prefix.
        myAccount = AccountManager.getInstance(context).getUserInfo();
        setImageAvatar(context, myAccount.avata);
        tvUserName.setText(myAccount.name);
        tvmobNumber.setText(myAccount.mobile);
        myStatus.setText(myAccount.status.text);
        waitingDialog = new LovelyProgressDialog(this);


    }

        /**
         * One-shot listener attached in onCreate. It overwrites myAccount with the server copy, so
         * a later avatar pick edits and caches server data.
         */
        private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Get the user object and use the values to update the UI
            myAccount = dataSnapshot.getValue(Contact.class);
            // Only the text views depend on this check; the avatar and cache updates below run
            // either way.
            if(tvUserName!=null){
                tvUserName.setText(myAccount.name);
                tvmobNumber.setText("Phone: "+myAccount.mobile);
                myStatus.setText(myAccount.status.text);

            }
            setImageAvatar(context, myAccount.avata);
            // Saving here keeps the AccountManager cache in step with the server, so the next
            // onCreate starts from this copy.
            AccountManager.getInstance(context).saveUserInfo(myAccount);

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Loading the user failed, log a message
            Log.e(UserProfile.class.getName(), "loadPost:onCancelled", databaseError.toException());
        }
    };



    /**
     * Stores the change-pass flag in PrefsManager first, so it is already saved when Passcode
     * starts.
     */
    private View.OnClickListener onChangePinClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            savePref.setChangePassFlag(true);
            startActivity(new Intent(UserProfile.this,Passcode.class));

        }
    };

    /**
     * The account screen is opened after storing the same change-pass flag as the PIN option.
     */
    private View.OnClickListener onAccClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            savePref.setChangePassFlag(true);
            startActivity(new Intent(UserProfile.this,AccountMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));

        }
    };

    private View.OnClickListener onNotiClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            startActivity(new Intent(UserProfile.this,Notification.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));

        }
    };


    private View.OnClickListener onAbtClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            aboutApp();

        }
    };


    private View.OnClickListener onInviteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            inviteToApp();


        }
    };


    /**
     * A confirmation dialog comes before the image picker, which is started with PICK_IMAGE, the
     * request code onActivityResult checks.
     */
    private View.OnClickListener onAvatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Profile Picture");
            builder.setMessage("Ready to change your profile picture?");

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);

                    dialog.dismiss();
                }

            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            AlertDialog alert =  builder.show();
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);



        }

    };


    /**
     * Shows a short toast made of the app name from resources followed by a fixed suffix.
     */
    public void aboutApp() {
        Toast.makeText(this, getResources().getString(R.string.app_name)+"1.0.8", Toast.LENGTH_SHORT).show();

    }

    /**
     * Opens a single-line text input dialog; only the confirm button forwards text, and the
     * confirmed string goes to updateStatus without any length or emptiness check here.
     */
    private View.OnClickListener onStatusClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LovelyTextInputDialog dialog =  new LovelyTextInputDialog(view.getContext(), R.style.EditTextTintTheme);
            dialog.setTopColorRes(R.color.colorPrimary).setTitle("Status")
                    .setMessage("Hows your mood today!").setIcon(R.drawable.ic_add_friend);
            dialog.setInputType(InputType.TYPE_CLASS_TEXT);
            dialog.setHint("Set your mood");
            dialog.setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                @Override
                public void onTextInputConfirmed(String s) {
                    updateStatus(s);

                }
            });
            dialog.show();
        }
    };

    /**
     * Updates the label at once and writes only user/<UID>/status/text, without waiting for the
     * result. myAccount and the AccountManager cache keep the old status until the next server
     * read refreshes them.
     */
    private void updateStatus(String s) {
        myStatus.setText(s);
        userDB.child("status").child("text").setValue(s);

    }


    /**
     * Delegates to onBackPressed, so it behaves like the system back action.
     */
    public void goBackfromprofile(View view) {

        onBackPressed();

    }

    /**
     * Shares a plain-text invitation through the system chooser, with the app name as subject and
     * a store page address in the body; any exception while building or starting it is ignored.
     */
    public void inviteToApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.app_name));
            String sAux = "\nLet me recommend you this application\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + "com.dalsano.app" + "\n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(sendIntent, "choose one"));
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Example: a chooser result with request code 1994 and RESULT_OK is processed, while a
        // cancelled pick (RESULT_CANCELED) or any other request code only reaches super.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {

            if (null == data) {
                Toast.makeText(context, "no data", Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(context, "Profile Updating ..", Toast.LENGTH_LONG).show();

            // Decoding, compressing and encoding run on AsyncTask's shared background executor so
            // the main thread is not blocked; any UI work from here has to go back through
            // runOnUiThread or a main-thread callback.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        bytearrayoutputstream = new ByteArrayOutputStream();
                        Bitmap bmImage;
                        // Try-with-resources closes the content stream after decoding.
                        // decodeStream returns null for data it cannot read as an image, and the
                        // next line turns that into an IOException so the failure dialog is shown.
                        try (InputStream picked = context.getContentResolver().openInputStream(data.getData())) {
                            bmImage = BitmapFactory.decodeStream(picked);
                        }
                        if (bmImage == null) throw new IOException("Not an image: " + data.getData());
                        // JPEG at quality 40 cuts the size of the bytes before the image is
                        // re-decoded, cropped and shrunk.
                        bmImage.compress(Bitmap.CompressFormat.JPEG, 40, bytearrayoutputstream);
                        BYTE = bytearrayoutputstream.toByteArray();
                        Bitmap b =  BitmapFactory.decodeByteArray(BYTE
                                , 0, BYTE.length);
                        b = ImageUtils.cropToSquare(b);
                        InputStream bmpStream = ImageUtils.convertBitmapToInputStream(b);
                        // Passes 128 and 128 as the target size before encoding, which keeps the
                        // Base64 string stored in the database small.
                        final Bitmap liteBitmap = ImageUtils.makeImageLite(bmpStream, b.getWidth(), b.getHeight()
                                , 128, 128);
                        final String encodedString = ImageUtils.encodeBase64(liteBitmap);

                        // myAccount changes before the write result is known, but the cache is
                        // saved only in the success branch below.
                        myAccount.avata = encodedString;
                        userDB.child("avata")
                                .setValue(encodedString)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            AccountManager.getInstance(context).saveUserInfo(myAccount);
                                            avatar.setImageDrawable(ImageUtils.roundedImage(context, liteBitmap));
                                            new LovelyInfoDialog(context).setTopColorRes(R.color.colorAccent)
                                                    .setTitle("Profile Picture")
                                                    .setMessage("Updated successfully!")
                                                    .show();
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                waitingDialog.dismiss();
                                Log.d("Update Profile Picture", "failed");
                                new LovelyInfoDialog(context).setTopColorRes(R.color.colorAccent)
                                        .setTitle("Profile Picture")
                                        .setMessage("Failed to update")
                                        .show();
                            }
                        });

                    } catch (IOException e) {
                        e.printStackTrace();
                        // This catch runs on the background thread, so the failure dialog is
                        // posted to the UI thread.
                        runOnUiThread(() -> new LovelyInfoDialog(context).setTopColorRes(R.color.colorAccent)
                                .setTitle("Profile Picture").setMessage("Failed to update").show());
                    }
                }

            });

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
