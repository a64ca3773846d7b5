/*
 * Signs a user in with a phone number through Firebase SMS verification, in one of two modes
 * chosen by the "delete_account_verification" extra. The user enters a name and number. Send
 * stores them in PrefsManager with a derived email and the mobile sign-up flag, then starts
 * verification with mCallbacks, which onStart builds. onCodeSent keeps the verification id that
 * the verify button pairs with the typed code, while automatic completion signs in directly. On
 * success in normal mode the user record and number index are written and the intro opens. With
 * the extra set to "1", success opens AccountMain with a verification extra instead, and no auth
 * state listener is used. In normal mode that listener is added in onStart, removed in onStop, and
 * forwards a user who is already signed in.
 */
package com.dalsano.app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.model.Contact;
import com.dalsano.app.ui2.BaseActivity;
import com.dalsano.app.ui2.PrefsManager;
import com.dalsano.app.data.AccountManager;
import com.dalsano.app.ui.WalkThrough.IntroActivity;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.util.concurrent.TimeUnit;

public class VerifyPhone extends BaseActivity{
    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private String verificationid;
    EditText mobile, code, name;
    Button send, verify;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseUser user;
    TextView mobilenumber,txtByEmail,txtByEmail2;
    LinearLayout layoutPhone,layoutVerification;
    /**
     * Static, so the selected country code is shared by every instance and outlives this activity;
     * the picker listener overwrites it, and requestCode and initNewUserInfo both read it.
     */
    static String countryCode="+1";
    CountryCodePicker countryCodePicker;
    PrefsManager savePref;
    private DatabaseReference dbRef;
    /**
     * "1" marks deletion verification; any other value, including the empty default used when the
     * intent has no extras, runs the normal sign-up path.
     */
    private String callingPageInfo="";

    /**
     * Only builds the listener; onStart attaches it. onCreate calls this only outside deletion
     * mode, so mAuthListener stays null there, and every add and remove is guarded by the same
     * check.
     */
    private void initFirebase() {
        // Does nothing while AppConstants.User_Delete is set. A user already signed in goes to
        // Passcode only when the mobile sign-up flag is stored; otherwise a toast asks for email
        // verification. A sign-in made on this screen removes it first and opens the intro.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

                if(AppConstants.User_Delete){
                    return;
                }
                user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // Sets the shared UID before choosing a screen, so code that reads
                    // AppConstants.UID afterwards sees this user.
                    AppConstants.UID=user.getUid();
                    // User is signed in
                    Log.d("asdff","onAuthStateChanged:signed_in:" + user.getUid());
                    if(savePref.getMobSignUp()){

                        startActivity(new Intent(VerifyPhone.this,Passcode.class));
                        finish();
                    }
                    else {
                        Toast.makeText(VerifyPhone.this, "Please verify your email", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // User is signed out
                    Log.d("aasdf","onAuthStateChanged:signed_out");
                }
            }
        };
    }


    /**
     * Returns true only when ConnectivityManager reports active network info; a null result or any
     * exception while asking gives false.
     */
    @SuppressLint("MissingPermission")
    private static boolean isNetworkConnected(Context context) {
        boolean flag = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                flag = true;
            }
        } catch (Exception e) {
        }

        return flag;
    }

    /**
     * Reads the inputs and checks the number before the name, so only the first missing field gets
     * an error. It then switches to the code-entry layout and starts SMS verification. It depends
     * on mCallbacks, which onStart creates, and the send button can only trigger it after onStart.
     */
    @SuppressLint("NewApi")
    private void requestCode() {
        String mobnumber = mobile.getText().toString();
        String yourname = name.getText().toString();
        if (mobnumber.isEmpty()) {
            mobile.setError("Please enter mobile number");
            return;
        }

        if (yourname.isEmpty()) {
            name.setError("Please enter Your Name");
            return;
        }
        layoutPhone.setVisibility(View.GONE);
        layoutVerification.setVisibility(View.VISIBLE);
        // Example: with countryCode "+44" and the field holding " 7700900123 ", trimming gives
        // "+447700900123". That same string is shown, stored as the mobile number and used for the
        // email below.
        String mobWithExt = countryCode + mobnumber.trim();
        mobilenumber.setText(mobWithExt);
        savePref.setMobile(mobWithExt);
        savePref.setname(yourname);
        String firebaseEmailSite = this.getResources().getString(R.string.app_name).replaceAll("\\s+","").toLowerCase();

        savePref.setEmail(mobWithExt + "@" + firebaseEmailSite + ".com");
        // Set before the SMS flow starts; Splash reads it on later starts.
        savePref.setMobSignUp(true);
        PhoneAuthOptions.Builder aOptions = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance());
        aOptions.setActivity(this);
        aOptions.setPhoneNumber(mobWithExt);
        // Verification times out after 60 seconds; the same callbacks object receives the
        // code-sent, completion and failure events.
        aOptions.setTimeout(60L, TimeUnit.SECONDS);
        aOptions.setCallbacks(mCallbacks);
        PhoneAuthProvider.verifyPhoneNumber(aOptions.build());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);
        // getExtras returns null when the intent has no extras. The NullPointerException from the
        // first read is caught and leaves both values at their empty defaults. If extras exist but
        // lack the heading key, pageHead becomes null, which the check further down handles.
        Bundle extras = getIntent().getExtras();
        String pageHead = "";
        try {
            callingPageInfo = extras.getString("delete_account_verification", "");
            pageHead = extras.getString("Page_Heading");
        } catch (NullPointerException e) {
            callingPageInfo = "";
        }
        // Runtime permission requests exist only from API 23 on; denying any of them finishes this
        // screen in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        }



        mobile = (EditText) findViewById(R.id.edit_text_phone);
        name = (EditText) findViewById(R.id.edit_text_name);
        code =(EditText) findViewById(R.id.edit_text_code);
        send = (Button) findViewById(R.id.button_send_verification);
        mobilenumber = (TextView) findViewById(R.id.mobilenumber);
        verify = (Button) findViewById(R.id.button_verify);
        layoutPhone=(LinearLayout) findViewById(R.id.layoutPhone);
        layoutVerification=(LinearLayout) findViewById(R.id.layoutVerification);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        if(pageHead!=null && !pageHead.equals("")){
            TextView tvPageHeading = (TextView) findViewById(R.id.page_heading);
            tvPageHeading.setText(pageHead);
        }


        txtByEmail2=(TextView) findViewById(R.id.txtByEmail2);

        // PrefsManager must exist before onStart adds the auth listener, because that listener
        // reads the mobile sign-up flag.
        savePref = new PrefsManager(this);
        layoutPhone.setVisibility(View.VISIBLE);
        layoutVerification.setVisibility(View.GONE);
        // Init Firebase Auth
        mAuth = FirebaseAuth.getInstance();


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNetworkConnected(getApplicationContext()))
                {
                    requestCode();
                }
                else Toast.makeText(VerifyPhone.this, "Please check your connection and try again later." , Toast.LENGTH_SHORT).show();

            }
        });

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateSMSCode()) {
                    return;
                }
                // No code has been sent yet, so no typed code can match.
                if (verificationid == null) {
                    Toast.makeText(VerifyPhone.this,"invalid code",Toast.LENGTH_SHORT).show();
                    return;
                }

                verifyPhoneNumberWithCode(verificationid, code.getText().toString());
            }
        });

        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                // The plus sign is prepended here, matching the "+1" default format that the
                // number and index paths are built from.
                countryCode="+"+selectedCountry.getPhoneCode();
            }
        });

        if (!callingPageInfo.equals("1")) initFirebase();



    }

    /**
     * Used both for a typed code and for automatic verification from mCallbacks. Any sign-in
     * failure, not only a wrong code, shows the "invalid code" toast.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // This sign-in opens the intro below; the auth listener must not open Passcode as well.
        if (!callingPageInfo.equals("1")) mAuth.removeAuthStateListener(mAuthListener);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // user and AppConstants.UID must be set before initNewUserInfo, which
                            // builds its database paths from user.
                            user = task.getResult().getUser();
                            AppConstants.UID = user.getUid();
                            savePref.setUID(user.getUid());
                            // In deletion mode this screen is not finished, so it stays on the
                            // back stack beneath AccountMain.
                            if (callingPageInfo.equals("1")) {
                                Intent intent = new Intent(VerifyPhone.this, AccountMain.class);
                                intent.putExtra("Verified_for_deletion", "1");
                                startActivity(intent);

                            } else {
                                initNewUserInfo();
                                startActivity(new Intent(VerifyPhone.this,IntroActivity.class));
                                finish();

                            }
                        } else {
                            Toast.makeText(VerifyPhone.this,"invalid code",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Only checks that the field is non-empty; whether the code is right is known only when
     * Firebase checks the credential.
     */
    private boolean validateSMSCode() {
        String sms = code.getText().toString();
        if (TextUtils.isEmpty(sms)) {
            code.setError("Enter verification Code.");
            return false;
        }
        return true;
    }

    private void verifyPhoneNumberWithCode(String verificationid, String code) {

        // Builds the credential locally from the id saved in onCodeSent and the typed code;
        // whether they match is known only when sign-in completes.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationid, code);
        signInWithPhoneAuthCredential(credential);

    }



    /**
     * Builds the new Contact from the values requestCode saved in PrefsManager plus the default
     * avatar, caches it, then writes it under user/<uid>. The read callback writes newUser whether
     * or not a record already exists, so any existing fields at that path are replaced. It also
     * indexes the number under mobilenumber/<countryCode>/<mobile> with the uid as value. The
     * stored mobile already includes the code, so "+44" and "+447700900123" give
     * mobilenumber/+44/+447700900123.
     */
    void initNewUserInfo() {
        final Contact newUser = new Contact();
        newUser.email = savePref.getEmail();
        newUser.mobile = savePref.getMobile();
        newUser.name = savePref.getName();
        newUser.avata = AppConstants.STR_DEFAULT_BASE64;
        AccountManager.getInstance(this).saveUserInfo(newUser);

        // The read is asynchronous; the number index below is written without waiting for it.
        FirebaseDatabase
                .getInstance()
                .getReference()
                .child("user" + "/"+ FirebaseAuth.getInstance().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            FirebaseDatabase.getInstance().getReference().child("user" + "/"+ user.getUid()).setValue(newUser);
                        }
                        else{
                            FirebaseDatabase.getInstance().getReference().child("user" + "/"+ user.getUid()).setValue(newUser);
                        }
                    }
                });

        //save LoginMobileNumber
        FirebaseDatabase
                .getInstance()
                .getReference()
                .child("mobilenumber")
                .child(countryCode)
                .child(newUser.mobile)
                .setValue(user.getUid());

    }


    /**
     * Asks for all four permissions at once with request code 1; the answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION

                }, 1);
    }

    /**
     * Any single refused permission counts as denial and finishes the activity. An empty
     * grantResults array, which Android reports when the request is interrupted, leaves
     * permissionGranted true. The request code is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean permissionGranted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
        }

        if(!permissionGranted) {
            Toast.makeText(this, "Please grant the requested permissions.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls an AuthStateListener right after it is added, so this can immediately
        // forward a user who is already signed in.
        if (!callingPageInfo.equals("1")) mAuth.addAuthStateListener(mAuthListener);
        // Rebuilt on every start; requestCode and resendOTP read this field, so they always use
        // the latest instance.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // The toast text is the exception's string form.
                Toast.makeText(VerifyPhone.this,e+"",Toast.LENGTH_SHORT).show();

                Log.e("cresta",e +"");
            }

            @Override
            public void onCodeSent(String verifionid, PhoneAuthProvider.ForceResendingToken token) {
                // The saved id lets the verify button build a credential. The resend token is not
                // kept, so resendOTP starts a fresh request.
                verificationid = verifionid;

            }
        };

    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart adds the auth listener again.
        if (!callingPageInfo.equals("1")) mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Sends a new request for the number shown in the mobilenumber label, which already holds the
     * country code, with the same 60-second timeout and callbacks.
     */
    public void resendOTP(View v) {


        PhoneAuthOptions.Builder aOptions = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance());
        aOptions.setActivity(this);
        aOptions.setPhoneNumber(mobilenumber.getText().toString());
        aOptions.setTimeout(60L, TimeUnit.SECONDS);
        aOptions.setCallbacks(mCallbacks);
        PhoneAuthProvider.verifyPhoneNumber(aOptions.build());
    }

    /**
     * Shows number entry again so the user can change it; send then starts a new request, and its
     * onCodeSent replaces the stored id.
     */
    public void verifyAgain(View view) {
        layoutPhone.setVisibility(View.VISIBLE);
        layoutVerification.setVisibility(View.GONE);
    }

    
}
