// Stand-in for the dialog kit behind DialogHelper (package dialogkit, not served by any registry): the open dialogs.
package dialogkit.widget;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

public class BaseDialog {
    static final List<Dialog> shown = new ArrayList<>();

    static void track(Dialog dialog) {
        shown.add(dialog);
        dialog.setOnDismissListener(d -> shown.remove(dialog));
    }

    /** Dismisses every dialog of the kit that is still open. */
    public static void dismissAll() {
        for (Dialog dialog : new ArrayList<>(shown)) {
            dialog.dismiss();
        }
        shown.clear();
    }
}
