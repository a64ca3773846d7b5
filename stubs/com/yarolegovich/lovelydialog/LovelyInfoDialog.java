// Stand-in for com.yarolegovich.lovelydialog.LovelyInfoDialog: an information dialog closed by its button.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.Button;

public class LovelyInfoDialog extends AbsLovelyDialog<LovelyInfoDialog> {
    private final Button confirm;

    public LovelyInfoDialog(Context context) {
        super(context, 0);
        confirm = new Button(this.context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> dismiss());
        layout.addView(confirm);
    }

    public LovelyInfoDialog setConfirmButtonText(String text) {
        confirm.setText(text);
        return this;
    }
}
