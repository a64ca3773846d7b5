/*
 * Supplies the first walkthrough slide: a fragment whose view is just the fragment_intro1 layout,
 * with no state of its own.
 */
package com.dalsano.app.ui.WalkThrough;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsano.app.R;

public class IntroSlide1Fragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_intro1, container, false);
    }

}
