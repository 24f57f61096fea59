/*
 * Builds a small non-cancelable dialog in code, with a progress bar above a text label, and
 * exposes it through chained setters. Callers create it, set its style, label and maximum, show
 * it, then feed it progress; isShowing reports whether it is still up.
 */
package app.openconnect.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Non-cancelable progress dialog showing a label and the progress; with auto-dismiss on it closes
 * itself when the progress reaches the maximum.
 */
public class FProgressHUD {

    public enum Style { PIE_DETERMINATE }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView label;
    private boolean autoDismiss = true;

    private FProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        label = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(progressBar, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(label);
        dialog.setContentView(layout);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    public FProgressHUD setStyle(Style style) {
        // Style has one value, so any style makes the bar determinate; only null leaves it
        // indeterminate.
        progressBar.setIndeterminate(style != Style.PIE_DETERMINATE);
        return this;
    }

    public FProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public FProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    /**
     * Call this before setProgress: until then ProgressBar's default maximum of 100 is the
     * threshold for auto-dismiss.
     */
    public void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Example: with max 5, setProgress(5) or any higher value closes the dialog; with
        // autoDismiss off the dialog stays until dismiss is called.
        if (autoDismiss && progress >= progressBar.getMax()) {
            dismiss();
        }
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
