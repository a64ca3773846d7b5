/*
 * Shows a three-slide walkthrough and, whether the user finishes it or skips it, opens the
 * Passcode activity as the only activity in a fresh task.
 */
package com.dalsano.app.ui.WalkThrough;

import androidx.fragment.app.Fragment;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.dalsano.app.ui.Passcode;

public class IntroActivity extends AppIntro {

    private Intent intent;

    private void openActivity() {
        intent = new Intent(this, Passcode.class);
        // Clearing the task takes this walkthrough off the back stack, so Back from Passcode
        // cannot return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added, one fragment per layout.
        addSlide(new IntroSlide1Fragment());
        addSlide(new IntroSlide2Fragment());
        addSlide(new IntroSlide3Fragment());
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        openActivity();

    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        openActivity();
    }
}
