/*
 * Builds AlertDialogs entirely in code. The confirm variant of show runs a callback on OK. The
 * positioned variant resizes and moves the dialog window after showing it. showInputBox opens one
 * dialog per label, and the caller's OnContinue return value picks the next label, so a chain of
 * inputs runs as one dialog opening another from its OK button.
 */
package jaldano.femto.com.rtsp.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Simple dialogs built in code: a message with OK (and Cancel), a buttonless pop-up, and a chain
 * of input boxes.
 */
public class MyDialog {

    public interface OnConfirmListener {
        void onConfirmClick();
    }

    /**
     * Called when an input box is confirmed. Returning an index r ≥ 0 opens the box for
     * labels[r + 1] next, when there is one; any other value closes.
     */
    public interface OnContinue {
        int onContinue(String tag, String value);
    }

    /**
     * Shows msg with an OK button (and Cancel when withCancel). OK calls l when it is not null.
     */
    public static void show(Context context, String msg, boolean withCancel, OnConfirmListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A null listener makes OK just close the dialog.
                    if (l != null) {
                        l.onConfirmClick();
                    }
                });
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Shows msg in a pop-up without buttons, widthPercent of the screen wide and height high, at
     * x, y with the given gravity. A touch outside closes it.
     */
    public static void show(Context context, String msg, int widthPercent, int height, int x, int y, int gravity) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(msg).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Multiplying before dividing keeps integer division from losing the percentage:
        // widthPercent 80 on a 1080 px screen gives 1080 * 80 / 100 = 864 px.
        lp.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        lp.height = height;
        lp.x = x;
        lp.y = y;
        // x and y count from the edges named by this gravity.
        lp.gravity = gravity;
        window.setAttributes(lp);
    }

    /**
     * Asks for the value of labels[index]. OK passes it to l, then continues as l's result says;
     * Cancel closes.
     */
    public static void showInputBox(Context context, String[] labels, int index, OnContinue l) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(labels[index]);
        FrameLayout container = new FrameLayout(context);
        // 20 dp in pixels: at density 2.0 the sides get 40 px and the top 20 px.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(editText);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(labels[index])
                .setView(container)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    int r = l.onContinue(labels[index], editText.getText().toString());
                    // Example with three labels: returning 0 opens labels[1], returning 2 ends
                    // because 3 is not below 3, and returning -1 ends.
                    if (r >= 0 && r + 1 < labels.length) {
                        showInputBox(context, labels, r + 1, l);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Requests the keyboard as the dialog appears, so typing can start without tapping the
        // box.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
