// Stand-in for com.github.paolorotolo.appintro.AppIntro: shows the added slides one at a time with Skip, Next and Done.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AppIntro extends AppCompatActivity {
    private static final int CONTAINER_ID = 0x00ff0001;
    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private Button next;
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        Button skip = new Button(this);
        skip.setText("Skip");
        skip.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        next = new Button(this);
        next.setText("Next");
        // Slides change only through Next in this stub. The library's AppIntro holds its slides in
        // a ViewPager, so swiping also moves between them.
        next.setOnClickListener(v -> showSlide(current + 1));
        done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> onDonePressed(slides.get(current)));
        bar.addView(skip);
        bar.addView(next);
        bar.addView(done);
        root.addView(bar);
        setContentView(root);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) showSlide(0);
        else updateButtons();
    }

    private void showSlide(int index) {
        Fragment old = slides.get(current);
        current = index;
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slides.get(index)).commit();
        updateButtons();
        if (old != slides.get(index)) onSlideChanged(old, slides.get(index));
    }

    private void updateButtons() {
        boolean last = current == slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }
}
