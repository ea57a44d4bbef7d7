/*
 * Offers three dialog kinds: confirm, text input and WebView JS confirm. All three pass through
 * postDialog, which drops the request when the activity is null or finishing and otherwise posts a
 * DialogTask to the UI thread. Also holds the shared palette and the helpers DialogTask uses for
 * dp conversion, rounded backgrounds and button styling.
 */
package nl.dordevo.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.LinearLayout;

public abstract class Dialogs {

    static final int colorDark = Color.rgb(23, 32, 51);
    /**
     * The border is white at alpha 46 of 255.
     */
    static final int colorBorder = Color.argb(46, 255, 255, 255);
    static final int colorText = Color.rgb(246, 248, 251);
    static final int colorHint = Color.rgb(170, 182, 199);
    private static final int colorAccent = Color.rgb(240, 212, 125);

    public interface TextCallback { void onText(String value); }

    public static void showConfirm(Activity activity, String title, String msg, String confirm, String cancel, Runnable confirmAction, Runnable cancelAction) {
        postDialog(activity, title, msg, false, null, confirm, cancel, confirmAction, cancelAction, null);
    }

    public static void showInput(Activity activity, String title, String msg, String def, String confirm, String cancel, TextCallback onConfirm, Runnable onCancel) {
        postDialog(activity, title, msg, true, def, confirm, cancel, null, onCancel, onConfirm);
    }

    /**
     * Offers only an OK button, so the cancel runnable fires only on a system cancel such as back
     * press. Each runnable skips a null result and swallows exceptions from confirm() or cancel().
     */
    public static void showJsConfirm(Activity activity, String title, String msg, JsResult result) {
        postDialog(activity, title, msg, false, null, "OK", null, new Runnable() { @Override public void run() {
            try { if (result != null) result.confirm(); } catch (Exception ignored) {}
        } }, new Runnable() { @Override public void run() {
            try { if (result != null) result.cancel(); } catch (Exception ignored) {}
        } }, null);
    }

    private static void postDialog(final Activity activity, final String title, final String msg, final boolean input, final String def, final String confirm, final String cancel, final Runnable confirmAction, final Runnable cancelAction, final TextCallback callback) {
        // Nothing is shown and no action runs when this returns early.
        if (activity == null || activity.isFinishing()) return;
        // Reorders the arguments into DialogTask's constructor order, with the cancel label and
        // action before the confirm label.
        activity.runOnUiThread(new DialogTask(activity, title, msg, input, def, cancel, cancelAction, confirm, callback, confirmAction));
    }

    static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel, e.g. 18dp at density 2.75 gives 49.5 + 0.5 = 50px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    static GradientDrawable roundedBackground(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // The stroke is always 1px wide, whatever the density.
        drawable.setStroke(1, stroke);
        return drawable;
    }

    static Button createButton(Activity activity, String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.rgb(32, 24, 6) : colorText);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Primary buttons get the accent fill with dark text. Others get a dark fill with light
        // text and the shared border.
        button.setBackground(roundedBackground(primary ? colorAccent : Color.rgb(31, 43, 62), primary ? Color.argb(70, 255, 255, 255) : colorBorder, dp(activity, 12)));
        return button;
    }

    static LinearLayout.LayoutParams buttonLayoutParams(Activity activity) {
        // Zero width with weight 1 splits the row evenly between the buttons. The 6dp left margin
        // separates them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 46), 1f);
        params.setMargins(dp(activity, 6), 0, 0, 0);
        return params;
    }

}
