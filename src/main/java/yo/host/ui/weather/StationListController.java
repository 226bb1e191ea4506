package yo.host.ui.weather;

/** Loads the weather stations near a location. */
public final class StationListController {
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_LOCATION_ID = "location_id";
    public static final String EXTRA_IS_STALE = "is_stale";
}
