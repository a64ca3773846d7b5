// Stand-in for com.yarolegovich.lovelydialog.LovelyProgressDialog: a dialog with a spinning progress bar.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.ProgressBar;

public class LovelyProgressDialog extends AbsLovelyDialog<LovelyProgressDialog> {

    public LovelyProgressDialog(Context context) {
        super(context, 0);
        layout.addView(new ProgressBar(this.context));
    }
}
