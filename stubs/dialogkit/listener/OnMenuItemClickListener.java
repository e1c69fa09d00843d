// Stand-in for the dialog kit behind DialogHelper (package dialogkit, not served by any registry): menu item click.
package dialogkit.listener;

public interface OnMenuItemClickListener {
    void onClick(String text, int index);
}
