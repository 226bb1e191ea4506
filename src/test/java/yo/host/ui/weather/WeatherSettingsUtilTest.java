/*
 * Tests WeatherSettingsUtil directly against the app model. It covers the summaries built from the
 * selected location's providers and station, the change events raised by the location manager, and
 * the argument bundle handed to station lists. It also covers how the #home id follows geolocation
 * and when the station cache counts as stale. clearHomeSettings first resets both providers for
 * the loaded location, so every test starts from the Yr defaults.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.Logger;
import rs.lib.mp.geo.LatLon;
import yo.host.Host;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.StationInfo;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsUtilTest {
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();
    private final LocationManager locationManager = Host.geti().getModel().getLocationManager();

    @Before
    public void clearHomeSettings() {
        util.loadCurrentLocation();
        util.resetProvider("current");
        util.resetProvider("forecast");
        util.applyChanges();
    }

    @Test
    public void editsTheSelectedLocationsWeatherAndAppliesThem() {
        List<Object> changes = new ArrayList<>();
        // Records every change event; the two setter calls below must raise exactly two.
        locationManager.onChange.add(value -> {
            changes.add(value);
        });
        LocationInfo home = util.getLocationInfo();
        assertEquals("Oslo", home.getName());
        assertEquals("Default", util.getSummary());
        assertEquals("Yr", util.getCurrentSummary().toString());

        util.setCurrentProvider("foreca", true, true);
        util.setForecastProvider("openweathermap", true);
        // Once the providers differ from the default, the summary joins current and forecast with
        // a slash.
        assertEquals("Foreca / OpenWeatherMap", util.getSummary());
        assertEquals("OpenWeatherMap", util.getForecastSummary().toString());
        assertEquals(2, changes.size());

        // A station given with a provider id replaces the current provider, and the summary shows
        // the station label with its country.
        util.setCurrentStation("metar", new StationInfo("Blindern", "NO", "METAR", false), false);
        util.applyChanges();
        assertEquals("Weather station: NO Blindern / OpenWeatherMap", util.getSummary());
        assertEquals("metar", util.getProviderId("current"));

        Bundle args = util.buildArguments();
        // The coordinates are Oslo's and are compared to within 1e-9; for EXTRA_IS_STALE only the
        // key's presence is checked, not its value.
        assertEquals(59.9139, args.getDouble(StationListController.EXTRA_LATITUDE), 1e-9);
        assertEquals(10.7522, args.getDouble(StationListController.EXTRA_LONGITUDE), 1e-9);
        assertEquals("oslo", args.getString(StationListController.EXTRA_LOCATION_ID));
        assertTrue(args.containsKey(StationListController.EXTRA_IS_STALE));
    }

    @Test
    public void stationLabelShowsCountryUnlessMissingOrSameAsName() {
        // The country code is put before the name when it is present and differs from it; the next
        // two cases cover an equal country and a null country.
        util.setCurrentStation(null, new StationInfo("Blindern", "NO", "METAR", false), true);
        assertEquals("Weather station: NO Blindern", util.getCurrentSummary().toString());

        util.setCurrentStation(null, new StationInfo("Monaco", "Monaco", "METAR", false), true);
        assertEquals("Weather station: Monaco", util.getCurrentSummary().toString());

        util.setCurrentStation(null, new StationInfo("Buoy 7", null, "METAR", false), true);
        assertEquals("Weather station: Buoy 7", util.getStationSummary().toString());

        // Setting a provider makes the title the provider's display name instead of the station.
        util.setCurrentProvider("foreca", true, true);
        assertEquals("Foreca", util.getCurrentWeatherTitle().toString());
    }

    @Test
    public void emptyForecastIdIsReportedAndStoredAsDefault() {
        util.setForecastProvider("openweathermap", true);
        // The empty id is logged and stored as null, so the forecast summary falls back to the
        // default Yr.
        util.setForecastProvider("", true);

        assertNull(util.getProviderId("forecast"));
        assertEquals("Yr", util.getForecastSummary().toString());
        assertTrue(Logger.getLog().contains("providerId is empty string"));
    }

    @Test
    public void resetProviderDropsTheStation() {
        util.setCurrentStation("metar", new StationInfo("Blindern", "NO", "METAR", false), true);
        // Resetting the current provider also removes the station that was set with it.
        util.resetProvider("current");
        util.applyChanges();
        assertNull(util.getProviderId("current"));
        assertNull(util.getLocationInfo().getStation());
    }

    @Test
    public void homeFollowsGeolocationWhenItIsOn() {
        // #home resolves to Oslo's coordinates until a geolocation is set, and then to that point;
        // a named id such as london keeps its own coordinates.
        util.setLocationId("#home");
        assertEquals(new LatLon(59.9139, 10.7522), util.getLocationCoordinates());

        locationManager.setGeoLocation(59.95, 10.8);
        assertEquals(new LatLon(59.95, 10.8), util.getLocationCoordinates());

        util.setLocationId("london");
        assertEquals(new LatLon(51.5072, -0.1276), util.getLocationCoordinates());
    }

    @Test
    public void cacheIsStaleWhileTheSunIsDown() {
        // isCacheStale takes a time in epoch milliseconds and a location; the cache counts as
        // stale while the sun is down there.
        LocationInfo oslo = util.getLocationInfo();
        assertTrue(util.isCacheStale(1797465600000L, oslo)); // 2026-12-17 00:00 UTC
        assertFalse(util.isCacheStale(1781870400000L, oslo)); // 2026-06-19 12:00 UTC
    }
}
