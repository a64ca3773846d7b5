// Stand-in for com.andrognito.pinlockview.PinLockListener: callbacks of the PIN pad.
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
