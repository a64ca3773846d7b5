// Stand-in for com.andrognito.pinlockview.PinLockView: a keypad of 0-9 and Del building a 4-digit PIN.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout {
    /**
     * The PIN length is fixed at four here, while the library's PinLockView has setPinLength to
     * change it, with four as the default.
     */
    private static final int PIN_LENGTH = 4;
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots dots;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "Del"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            Button key = new Button(context);
            key.setText(keys[i]);
            key.setVisibility(keys[i].isEmpty() ? INVISIBLE : VISIBLE);
            key.setOnClickListener(v -> press(((Button) v).getText().toString()));
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.dots = dots;
    }

    public void resetPinLockView() {
        pin = "";
        dots.updateDots(0);
    }

    private void press(String key) {
        if (key.equals("Del")) {
            if (pin.isEmpty()) return;
            pin = pin.substring(0, pin.length() - 1);
        } else if (pin.length() < PIN_LENGTH) {
            pin += key;
        } else return;
        dots.updateDots(pin.length());
        listener.onPinChange(pin.length(), pin);
        if (pin.length() == PIN_LENGTH) listener.onComplete(pin);
        else if (pin.isEmpty()) listener.onEmpty();
    }
}
