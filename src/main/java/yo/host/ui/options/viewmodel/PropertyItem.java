/*
 * Immutable row data except isVisible, which starts true; summary accepts any CharSequence, not
 * only a String.
 */
package yo.host.ui.options.viewmodel;

/** A settings row that opens a screen: its title and summary. */
public final class PropertyItem {
    public final int id;
    public final String title;
    public final CharSequence summary;
    public boolean isVisible = true;

    public PropertyItem(int id, String title, CharSequence summary) {
        this.id = id;
        this.title = title;
        this.summary = summary;
    }
}
