/*
 * Owns one LocationManager and one LicenseManager, made with the model and returned as the same
 * instances on every call.
 */
package yo.host;

import yo.host.license.LicenseManager;
import yo.lib.mp.model.location.LocationManager;

public final class HostModel {
    private final LocationManager locationManager = new LocationManager();
    private final LicenseManager licenseManager = new LicenseManager();

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
