/*
 * Verifies a new number, built from the picked country code and the typed digits, and then applies
 * it in two stages. Automatic verification, or a code typed after onCodeSent, yields a credential
 * for updateNumber. updateNumber asks Firebase Auth to move the current user's phone number, and
 * only on success does saveNumber rewrite the stored records. onCodeSent saves the verification id
 * together with the code and number it was sent for, so verifyCode applies the number that got the
 * SMS even if the input changed since.
 */
package com.dalsano.app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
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
import com.dalsano.app.ui2.PrefsManager;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.util.concurrent.TimeUnit;

/**
 * Changes the signed-in user's number once an SMS code to the new number verifies it: the sign-in,
 * then user/<uid>/mobile, the mobilenumber/<code>/<number> index, the stored mobile and the cached
 * account.
 */
public class ChangeNumber extends BaseActivity {
    TextView currentNumber;
    EditText newNumber;
    /**
     * Holds the code with its leading plus, e.g. "+44", and keeps this default until the picker
     * reports a country.
     */
    String countryCode = "+1";
    PrefsManager savePref;
    private Contact myAccount;
    EditText code;
    View layoutVerification;
    /**
     * Set only in onCodeSent, so they stay null until a code has been sent.
     */
    private String verificationid, sentCode, sentMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_number);
        currentNumber = (TextView) findViewById(R.id.current_number);
        newNumber = (EditText) findViewById(R.id.edit_text_new_number);
        code = (EditText) findViewById(R.id.edit_text_code);
        layoutVerification = findViewById(R.id.layoutVerification);
        savePref = new PrefsManager(this);
        myAccount = AccountManager.getInstance(this).getUserInfo();
        // The current number shown comes from the cached account, not from the server.
        currentNumber.setText(myAccount.mobile);

        ((CountryCodePicker) findViewById(R.id.ccp)).setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                // getPhoneCode gives the digits without the plus, so 91 becomes "+91".
                countryCode = "+" + selectedCountry.getPhoneCode();
            }
        });
    }

    public void changeNumber(View view) {
        String number = newNumber.getText().toString().trim();
        if (number.isEmpty()) {
            newNumber.setError("Please enter mobile number");
            return;
        }
        // Copied into finals so the callbacks use this request's values, not a country picked
        // later.
        final String newCode = countryCode;
        // Example: code "+1" and digits "5550100" give "+15550100", which is passed to
        // setPhoneNumber.
        final String newMobile = countryCode + number;
        // As VerifyPhone does: the new number gets an SMS code, and only a verified code moves it.
        PhoneAuthOptions.Builder aOptions = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance());
        aOptions.setActivity(this);
        aOptions.setPhoneNumber(newMobile);
        // Within these 60 seconds, automatic retrieval may complete verification on its own
        // through onVerificationCompleted.
        aOptions.setTimeout(60L, TimeUnit.SECONDS);
        aOptions.setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                updateNumber(phoneAuthCredential, newCode, newMobile);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Toast.makeText(ChangeNumber.this, e + "", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(String verifionid, PhoneAuthProvider.ForceResendingToken token) {
                verificationid = verifionid;
                sentCode = newCode;
                sentMobile = newMobile;
                // Shows the code entry only once an SMS has gone out.
                layoutVerification.setVisibility(View.VISIBLE);
            }
        });
        PhoneAuthProvider.verifyPhoneNumber(aOptions.build());
    }

    public void verifyCode(View view) {
        String sms = code.getText().toString();
        if (TextUtils.isEmpty(sms)) {
            code.setError("Enter verification Code.");
            return;
        }
        // getCredential pairs the typed code with the id from onCodeSent; a wrong code shows only
        // as a failed update in updateNumber.
        updateNumber(PhoneAuthProvider.getCredential(verificationid, sms), sentCode, sentMobile);
    }

    // The sign-in moves to the new number first; the records follow only when it has.
    private void updateNumber(PhoneAuthCredential credential, final String newCode, final String newMobile) {
        // Precondition: a user is signed in, since the result of getCurrentUser is used directly.
        FirebaseAuth.getInstance().getCurrentUser().updatePhoneNumber(credential).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful())
                    saveNumber(newCode, newMobile);
                else
                    Toast.makeText(ChangeNumber.this, "invalid code", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveNumber(final String newCode, final String newMobile) {
        // Captured before myAccount.mobile is overwritten below, because the index clean-up runs
        // later, in the callback.
        final String oldMobile = myAccount.mobile;
        final DatabaseReference mobileDB = FirebaseDatabase.getInstance().getReference().child("mobilenumber");
        // The old number is stored under its own country code, the code it starts with.
        mobileDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Example: old "+15550100" with stored codes "+1" and "+44" matches only "+1",
                // which removes mobilenumber/+1/+15550100. A number that starts with more than one
                // stored code is removed under each of them.
                for (DataSnapshot code : dataSnapshot.getChildren()) {
                    if (oldMobile.startsWith(code.getKey()))
                        mobileDB.child(code.getKey()).child(oldMobile).removeValue();
                }
                // The new entry is written after the removals, under its own code, and maps the
                // number to this uid.
                mobileDB.child(newCode).child(newMobile).setValue(AppConstants.UID);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // These writes run at once, without waiting for the index read above.
        FirebaseDatabase.getInstance().getReference().child("user").child(AppConstants.UID).child("mobile").setValue(newMobile);
        // The number is kept in the preferences, the cached account and on screen, so all three
        // are updated.
        savePref.setMobile(newMobile);
        myAccount.mobile = newMobile;
        AccountManager.getInstance(this).saveUserInfo(myAccount);
        currentNumber.setText(newMobile);
        layoutVerification.setVisibility(View.GONE);
        Toast.makeText(this, "Number changed", Toast.LENGTH_SHORT).show();
    }

    public void goBack(View view) {
        onBackPressed();
    }
}
