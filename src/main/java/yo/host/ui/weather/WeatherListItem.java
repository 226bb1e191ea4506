/*
 * Row model for the weather lists: a fixed integer id and a non-null tag set in the constructor,
 * plus a selected flag that can be changed later. The constructor throws on a null tag.
 */
package yo.host.ui.weather;

import kotlin.jvm.internal.Intrinsics;

public class WeatherListItem {
    private final int itemId;
    private boolean selected;
    private final String tag;

    public final String getTag() {
        return tag;
    }

    public final int getItemId() {
        return itemId;
    }

    public final void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    public WeatherListItem(final int itemId,
                           final String tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        this.itemId = itemId;
        this.tag = tag;
    }
}
