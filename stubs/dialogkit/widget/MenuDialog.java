// Stand-in for the dialog kit behind DialogHelper (package dialogkit, not served by any registry): a list menu.
package dialogkit.widget;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import dialogkit.listener.OnMenuItemClickListener;

public class MenuDialog extends BaseDialog {
    public static AlertDialog show(AppCompatActivity activity, String[] menus, OnMenuItemClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(menus, (d, which) -> {
                    if (listener != null) {
                        listener.onClick(menus[which], which);
                    }
                })
                .create();
        track(dialog);
        dialog.show();
        return dialog;
    }
}
