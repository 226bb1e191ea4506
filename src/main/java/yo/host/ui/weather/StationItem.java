/*
 * A station row built from a StationInfo, which must not be null since its name becomes the row
 * title; the item id is always 1. The provider id is kept apart from the row id, and toString
 * prints the id, station and premium flag.
 */
package yo.host.ui.weather;

import yo.lib.mp.model.location.StationInfo;

/** A weather station row (item id 1): its station, the provider serving it and whether it is premium. */
public final class StationItem extends ProviderItemData {
    private final String providerId;
    private final StationInfo stationInfo;
    private final boolean premium;

    public StationItem(String id, String providerId, StationInfo stationInfo, boolean premium) {
        super(1, id, stationInfo.getName());
        this.providerId = providerId;
        this.stationInfo = stationInfo;
        this.premium = premium;
    }

    public String getProviderId() {
        return providerId;
    }

    public StationInfo getStationInfo() {
        return stationInfo;
    }

    public boolean isPremium() {
        return premium;
    }

    @Override
    public String toString() {
        return "StationItem(id=" + getId() + ", " + stationInfo + ", premium=" + premium + ")";
    }
}
