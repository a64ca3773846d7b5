// Stand-in for com.andrognito.pinlockview.IndicatorDots: four dots, filled for each digit typed.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class IndicatorDots extends TextView {

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        updateDots(0);
    }

    void updateDots(int filled) {
        // This stub always shows four symbols, so filled must be 0 to 4.
        setText("●●●●".substring(0, filled) + "○○○○".substring(filled));
    }
}
