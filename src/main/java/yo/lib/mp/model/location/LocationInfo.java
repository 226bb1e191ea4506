/*
 * Keeps a location's fixed id, name and position next to two changeable settings, provider ids and
 * a station, each held as a committed value and a pending one. Setters touch only the pending side
 * and getters prefer it. apply() moves the pending side into the committed one, so several changes
 * can be batched and committed together.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;

import rs.lib.mp.geo.LatLon;

/**
 * A location with its weather settings: a provider id per request ("current", "forecast"; null
 * means the default) and a station. Changes are staged and take effect on apply(); the getters
 * answer what is staged first.
 */
public final class LocationInfo {
    private final String id;
    private final String name;
    private final LatLon earthPosition;
    private final HashMap<String, String> providerIds = new HashMap<>();
    private StationInfo station;
    private HashMap<String, String> stagedProviderIds;
    private StationInfo stagedStation;
    private boolean stationStaged;

    public LocationInfo(String id, String name, LatLon earthPosition) {
        this.id = id;
        this.name = name;
        this.earthPosition = earthPosition;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLon getEarthPosition() {
        return earthPosition;
    }

    public String getProviderId(String request) {
        // containsKey is used rather than a null check, so a pending null, which means the default
        // provider, hides a committed id until apply() stores that null too.
        return stagedProviderIds != null && stagedProviderIds.containsKey(request)
                ? stagedProviderIds.get(request) : providerIds.get(request);
    }

    public void setProviderId(String request, String providerId) {
        if (stagedProviderIds == null) {
            stagedProviderIds = new HashMap<>();
        }
        stagedProviderIds.put(request, providerId);
    }

    public StationInfo getStation() {
        return stationStaged ? stagedStation : station;
    }

    public void setStation(StationInfo station) {
        stagedStation = station;
        // The flag is needed because null is a valid station: setStation(null) must still replace
        // a committed station on apply().
        stationStaged = true;
    }

    public void apply() {
        if (stagedProviderIds != null) {
            // putAll overwrites only the requests that were staged; a committed id for any other
            // request stays as it was.
            providerIds.putAll(stagedProviderIds);
            stagedProviderIds = null;
        }
        if (stationStaged) {
            station = stagedStation;
            stagedStation = null;
            stationStaged = false;
        }
    }
}
