/*
 * Base for the app's activities: it passes the base context through LocaleHelper.setLocale before
 * attaching it, then on creation reloads the title from the activity's manifest label.
 */
package com.dalsano.app.ui2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";


    // Reloads the title from the activity's manifest label
    private void resetTitles() {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // labelRes is 0 when the manifest gives no label resource; the current title is then
            // left unchanged.
            if (activityInfo.labelRes != 0) {
                setTitle(activityInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing component only prints the stack trace; the title stays as it was.
            e.printStackTrace();
        }
    }

    //to update locale
    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(LocaleHelper.setLocale(base));
        Log.d(TAG,"attachBaseContext");
    }

    //to update UI
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        resetTitles();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
