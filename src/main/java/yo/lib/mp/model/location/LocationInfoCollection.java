/*
 * Holds a static table of locations that is built once when the class loads. get() answers null
 * for an unknown id, and getAll() returns the table's values in the order the static block added
 * them.
 */
package yo.lib.mp.model.location;

import java.util.Collection;
import java.util.LinkedHashMap;

import rs.lib.mp.geo.LatLon;

/** The app's locations by id. */
public final class LocationInfoCollection {
    public static final String HOME_ID = "oslo";
    /**
     * A LinkedHashMap keeps insertion order; adding an id a second time would replace its value
     * but keep its first position.
     */
    private static final LinkedHashMap<String, LocationInfo> infos = new LinkedHashMap<>();

    static {
        add(new LocationInfo(HOME_ID, "Oslo", new LatLon(59.9139, 10.7522)));
        add(new LocationInfo("london", "London", new LatLon(51.5072, -0.1276)));
        add(new LocationInfo("new-york", "New York", new LatLon(40.7128, -74.0060)));
    }

    private LocationInfoCollection() {
    }

    private static void add(LocationInfo info) {
        infos.put(info.getId(), info);
    }

    public static LocationInfo get(String id) {
        return infos.get(id);
    }

    public static Collection<LocationInfo> getAll() {
        return infos.values();
    }
}
