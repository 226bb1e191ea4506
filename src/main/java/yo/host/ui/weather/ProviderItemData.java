/*
 * Base for selectable rows: fixed item id, id and title, with an empty tag passed to
 * WeatherListItem; StationItem builds on it with item id 1.
 */
package yo.host.ui.weather;

/** A row that can be picked: a provider (item id 0), a station (1) or a location (5). */
public class ProviderItemData extends WeatherListItem {
    private final String id;
    private final String title;

    public ProviderItemData(int itemId, String id, String title) {
        super(itemId, "");
        this.id = id;
        this.title = title;
    }

    /** The provider, station or location id; "" is the default provider. */
    public final String getId() {
        return id;
    }

    public final String getTitle() {
        return title;
    }
}
