/*
 * Tracks the selected location id, per-location forecast overrides and the device's geolocation,
 * with ids passed through resolveId() so the "#home" alias and the home id behave alike. Listeners
 * hear of changes in batches: invalidate() marks a change and apply() dispatches onChange once.
 * Callers therefore make their changes, invalidate, then apply.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;

import rs.lib.mp.event.Signal;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

/**
 * The selected location, "#home" standing for the home location, and the device's geolocation.
 * Changes announced by invalidate() go out through onChange on apply().
 */
public final class LocationManager {
    public static final String HOME = "#home";
    public final Signal<Object> onChange = new Signal<>();
    private final GeoLocationInfo geoLocationInfo = new GeoLocationInfo();
    private final HashMap<String, String> forecastLocationIds = new HashMap<>();
    private String selectedId = HOME;
    private boolean geoLocationEnabled;
    private boolean invalid;

    public String getSelectedId() {
        return selectedId;
    }

    /** The location id that an id stands for, or null for an unknown id. */
    public String resolveId(String id) {
        if (HOME.equals(id)) {
            return LocationInfoCollection.HOME_ID;
        }
        // Any id that the collection does not hold resolves to null.
        return LocationInfoCollection.get(id) != null ? id : null;
    }

    /** The location whose forecast is shown for a location: the one set for it, else itself. */
    public String resolveForecastLocationId(String id) {
        String resolvedId = resolveId(id);
        // Keys are stored resolved, so after setForecastLocationId("#home", "london") both "#home"
        // and the home id resolve to "london", while "london" still resolves to itself.
        String forecastId = forecastLocationIds.get(resolvedId);
        return forecastId != null ? forecastId : resolvedId;
    }

    public void setForecastLocationId(String id, String forecastLocationId) {
        forecastLocationIds.put(resolveId(id), forecastLocationId);
    }

    public boolean isGeoLocationEnabled() {
        return geoLocationEnabled;
    }

    public GeoLocationInfo getGeoLocationInfo() {
        return geoLocationInfo;
    }

    /** Takes a fix from the device's location service and turns geolocation on. */
    public void setGeoLocation(double latitude, double longitude) {
        geoLocationInfo.setLatitude(latitude);
        geoLocationInfo.setLongitude(longitude);
        geoLocationEnabled = true;
    }

    public void invalidate() {
        invalid = true;
    }

    public void apply() {
        if (!invalid) {
            return;
        }
        // Cleared before dispatching, so any number of invalidate() calls yield one onChange, and
        // a listener that calls apply() again returns at once instead of dispatching twice.
        invalid = false;
        onChange.dispatch(null);
    }
}
