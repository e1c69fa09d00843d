// Stand-in for the dialog kit behind DialogHelper (package dialogkit, not served by any registry): a loading tip.
package dialogkit.widget;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/** A spinner with a message that stays until it is dismissed (BaseDialog.dismissAll). */
public class TipDialog extends BaseDialog {
    public static AlertDialog show(AppCompatActivity activity, String message) {
        LinearLayout layout = new LinearLayout(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(message);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
        track(dialog);
        dialog.show();
        return dialog;
    }
}
