/*
 * Mutable row state keyed by id; new items start enabled, visible and unchecked, and callers set
 * isChecked.
 */
package yo.host.ui.landscape.common.model;

/** A switch or button row: its title, state and value. */
public final class ControlItem {
    public final int id;
    public final String title;
    public boolean isEnabled = true;
    public boolean isVisible = true;
    public boolean isChecked;

    public ControlItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
