// Stand-in for com.yarolegovich.lovelydialog.AbsLovelyDialog: a dialog with a coloured top, icon, title and message.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

@SuppressWarnings("unchecked")
public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {
    protected final Context context;
    protected final Dialog dialog;
    protected final LinearLayout layout;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;

    protected AbsLovelyDialog(Context context, int themeRes) {
        this.context = themeRes == 0 ? context : new ContextThemeWrapper(context, themeRes);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        icon = new ImageView(this.context);
        icon.setMinimumHeight(48);
        title = new TextView(this.context);
        message = new TextView(this.context);
        layout.addView(icon);
        layout.addView(title);
        layout.addView(message);
        dialog.setContentView(layout);
    }

    public T setTopColorRes(int colorRes) {
        icon.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return (T) this;
    }

    public T setIcon(int iconRes) {
        icon.setImageResource(iconRes);
        return (T) this;
    }

    public T setTitle(String text) {
        title.setText(text);
        return (T) this;
    }

    public T setMessage(String text) {
        message.setText(text);
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return (T) this;
    }

    public T show() {
        dialog.show();
        return (T) this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
