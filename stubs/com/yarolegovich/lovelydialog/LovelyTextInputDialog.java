// Stand-in for com.yarolegovich.lovelydialog.LovelyTextInputDialog: a dialog that hands back the typed text.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

/**
 * Adds a text field and a confirm button; clicking confirm passes the typed text to the listener,
 * then dismisses the dialog.
 */
public class LovelyTextInputDialog extends AbsLovelyDialog<LovelyTextInputDialog> {
    private final EditText input;
    private final Button confirm;

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    public LovelyTextInputDialog(Context context, int themeRes) {
        super(context, themeRes);
        input = new EditText(this.context);
        confirm = new Button(this.context);
        layout.addView(input);
        layout.addView(confirm);
    }

    public LovelyTextInputDialog setInputType(int inputType) {
        input.setInputType(inputType);
        return this;
    }

    public LovelyTextInputDialog setHint(String hint) {
        input.setHint(hint);
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(int textRes, OnTextInputConfirmListener listener) {
        confirm.setText(textRes);
        confirm.setOnClickListener(v -> {
            listener.onTextInputConfirmed(input.getText().toString());
            dismiss();
        });
        return this;
    }
}
