package com.dalsano.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Changes the signed-in user's number: user/<uid>/mobile, the mobilenumber/<code>/<number> index,
 * the stored mobile and the cached account.
 */
public class ChangeNumber extends BaseActivity {
    TextView currentNumber;
    EditText newNumber;
    String countryCode = "+1";
    PrefsManager savePref;
    private Contact myAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_number);
        currentNumber = (TextView) findViewById(R.id.current_number);
        newNumber = (EditText) findViewById(R.id.edit_text_new_number);
        savePref = new PrefsManager(this);
        myAccount = AccountManager.getInstance(this).getUserInfo();
        currentNumber.setText(myAccount.mobile);

        ((CountryCodePicker) findViewById(R.id.ccp)).setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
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
        final String oldMobile = myAccount.mobile;
        final String newMobile = countryCode + number;
        final DatabaseReference mobileDB = FirebaseDatabase.getInstance().getReference().child("mobilenumber");
        // The old number is stored under its own country code, the code it starts with.
        mobileDB.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot code : dataSnapshot.getChildren()) {
                    if (oldMobile.startsWith(code.getKey()))
                        mobileDB.child(code.getKey()).child(oldMobile).removeValue();
                }
                mobileDB.child(countryCode).child(newMobile).setValue(AppConstants.UID);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        FirebaseDatabase.getInstance().getReference().child("user").child(AppConstants.UID).child("mobile").setValue(newMobile);
        savePref.setMobile(newMobile);
        myAccount.mobile = newMobile;
        AccountManager.getInstance(this).saveUserInfo(myAccount);
        currentNumber.setText(newMobile);
        Toast.makeText(this, "Number changed", Toast.LENGTH_SHORT).show();
    }

    public void goBack(View view) {
        onBackPressed();
    }
}
