/*
 * Shows the security settings layout; changing the PIN sets the change-pass flag in PrefsManager
 * before opening Passcode, and going back acts like the back button.
 */
package com.dalsano.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalsano.app.R;
import com.dalsano.app.ui2.BaseActivity;
import com.dalsano.app.ui2.PrefsManager;

public class Security extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security);
    }

    public void changePin(View view) {
        new PrefsManager(this).setChangePassFlag(true);
        startActivity(new Intent(Security.this, Passcode.class));
    }

    public void goBack(View view) {
        onBackPressed();
    }
}
