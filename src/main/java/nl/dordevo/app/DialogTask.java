/*
 * Builds and shows one styled dialog from the values it was given: a title, a scrollable message,
 * an optional single-line text field and a right-aligned row of one or two buttons. Dialogs posts
 * each task to the UI thread, where the views are created. The confirm button is handled by
 * InputConfirmListener, which reads this task's callback and confirmAction. The cancel button and
 * a system cancel both run cancelAction. The window is resized and dimmed only after show().
 */
package nl.dordevo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class DialogTask implements Runnable {

    final Activity activity;
    final String title;
    final String message;
    final boolean isInput;
    final String inputDefault;
    final String cancelLabel;
    final Runnable cancelAction;
    final String confirmLabel;
    /**
     * Read by InputConfirmListener. When non-null it wins over confirmAction and receives the
     * field text, or an empty string if no field was built.
     */
    final Dialogs.TextCallback callback;
    final Runnable confirmAction;

    DialogTask(Activity activity, String title, String message, boolean isInput, String inputDefault, String cancelLabel, Runnable cancelAction, String confirmLabel, Dialogs.TextCallback callback, Runnable confirmAction) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.isInput = isInput;
        this.inputDefault = inputDefault;
        this.cancelLabel = cancelLabel;
        this.cancelAction = cancelAction;
        this.confirmLabel = confirmLabel;
        this.callback = callback;
        this.confirmAction = confirmAction;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Dialogs.dp(activity, 18);
        root.setPadding(pad, pad, pad, pad);
        // The rounded dark panel lives on the root layout. The window's own background is made
        // transparent further down, so only this shape shows.
        root.setBackground(Dialogs.roundedBackground(Dialogs.colorDark, Dialogs.colorBorder, Dialogs.dp(activity, 18)));

        TextView titleView = new TextView(activity);
        // A null or empty title falls back to a fixed default name.
        titleView.setText(title == null || title.length() == 0 ? "Harborlane" : title);
        titleView.setTextColor(Dialogs.colorText);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(activity);
        messageView.setText(message == null ? "" : message);
        messageView.setTextColor(Dialogs.colorHint);
        messageView.setTextSize(14);
        messageView.setLineSpacing(0, 1.12f);
        // The message sits inside a ScrollView so that long text can be scrolled.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(messageView);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(0, Dialogs.dp(activity, 10), 0, 0);
        root.addView(scroll, sp);

        // The field is built only for input dialogs. A null field here makes the confirm listener
        // report an empty string.
        EditText inputField = isInput ? new EditText(activity) : null;
        if (inputField != null) {
            inputField.setSingleLine(true);
            inputField.setText(inputDefault == null ? "" : inputDefault);
            inputField.setTextColor(Dialogs.colorText);
            inputField.setHintTextColor(Dialogs.colorHint);
            inputField.setBackground(Dialogs.roundedBackground(Color.rgb(18, 26, 36), Dialogs.colorBorder, Dialogs.dp(activity, 12)));
            inputField.setPadding(Dialogs.dp(activity, 12), 0, Dialogs.dp(activity, 12), 0);
            // The field has a fixed 48dp height, with 12dp horizontal padding and no vertical
            // padding.
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Dialogs.dp(activity, 48));
            ip.setMargins(0, Dialogs.dp(activity, 14), 0, 0);
            root.addView(inputField, ip);
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, Dialogs.dp(activity, 16), 0, 0);
        root.addView(buttons, bp);

        // The cancel button appears only for a non-empty label. It dismisses first and then runs
        // cancelAction. Dismissing does not fire the OnCancelListener set below, so the action
        // runs once.
        if (cancelLabel != null && cancelLabel.length() > 0) {
            Button cancel = Dialogs.createButton(activity, cancelLabel, false);
            buttons.addView(cancel, Dialogs.buttonLayoutParams(activity));
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { dialog.dismiss(); if (cancelAction != null) cancelAction.run(); } });
        }
        // A null or empty confirm label shows as "OK". This button is always present and is styled
        // as primary.
        Button confirm = Dialogs.createButton(activity, confirmLabel == null || confirmLabel.length() == 0 ? "OK" : confirmLabel, true);
        buttons.addView(confirm, Dialogs.buttonLayoutParams(activity));
        confirm.setOnClickListener(new InputConfirmListener(this, dialog, inputField));

        dialog.setContentView(root);
        // Back press or an outside touch cancels the dialog and runs cancelAction here. Dialogs
        // without a cancel button, such as JS confirms, can still report a cancel this way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface d) { if (cancelAction != null) cancelAction.run(); } });
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(w.getAttributes());
            // The width is the smaller of screen width minus 32dp and 430dp. For example, 1080px
            // at density 3 gives min(1080-96, 1290) = 984px.
            lp.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - Dialogs.dp(activity, 32), Dialogs.dp(activity, 430));
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
            w.setDimAmount(0.68f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Focus goes to the field after the window is shown. Any exception is swallowed so it
        // cannot break the dialog.
        if (inputField != null) { try { inputField.requestFocus(); } catch (Exception ignored) {} }
    }

}
