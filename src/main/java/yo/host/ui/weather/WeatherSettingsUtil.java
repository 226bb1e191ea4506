/*
 * Reads and edits the weather settings of one location. setLocationId, or loadCurrentLocation for
 * the selected location, resolves an id through LocationManager into the LocationInfo used for
 * current weather and a separate LocationInfo for the forecast; every other method works on that
 * state. Getters turn provider ids and the chosen station into display texts. Setters change those
 * values and either apply them at once or leave them for applyChanges, and buildArguments packs
 * coordinates and staleness for the station list screen. Before a location is set, the text
 * getters fall back to defaults, while buildArguments and getStationSummary throw.
 */
package yo.host.ui.weather;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import weather.mp.lib.model.provider.WeatherProviderManager;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.calc.PositionCalculator;
import rs.lib.mp.geo.LatLon;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.time.TimeUtil;
import rs.lib.util.StringUtil;

import yo.host.Host;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.location.geo.GeoLocationInfo;

public final class WeatherSettingsUtil {
    private final LocationManager locationManager;


    /**
     * Settings of the resolved location. This is null until setLocationId resolves an id, and it
     * is kept unchanged when a later id fails to resolve.
     */
    private LocationInfo locationInfo;
    /**
     * The id exactly as passed to setLocationId, before resolution; getLocationCoordinates
     * compares it with #home.
     */
    private String locationId;
    /**
     * Result of LocationManager.resolveId, or null when resolution failed; buildArguments throws
     * while it is null.
     */
    private String resolvedLocationId;
    /**
     * Location used for forecasts, resolved separately from locationInfo and returned by
     * getForecastLocationInfo.
     */
    private LocationInfo lastLocationInfo;

    /**
     * Holds the PositionCalculator used by isCacheStale, built on first access through
     * CacheFactory.
     */
    private final Lazy cacheLazy;

    public WeatherSettingsUtil() {
        final Host host = Host.geti();
        Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        locationManager = host.getModel().getLocationManager();
        cacheLazy = LazyKt.lazy(CacheFactory.INSTANCE);
    }

    /**
     * The name goes in first, the country is prefixed and made bold, and then the translated label
     * is prefixed. Because the span is exclusive, the last insert shifts it, so the bold stays on
     * the country. For example, station Oslo in Norway gives "Weather station: Norway Oslo"; when
     * the country equals the name or is null, the result is "Weather station: Oslo".
     */
    private final CharSequence buildStationLabel(final StationInfo station) {
        final SpannableStringBuilder result = new SpannableStringBuilder();

        result.append(station.getName());
        final String country = station.getCountry();
        if (country != null && !StringUtil.equal(station.getName(), country)) {
            result.insert(0, country + " ");
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, country.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        result.insert(0, Translator.translate("Weather station") + ": ");

        return result;
    }

    /**
     * A null id means no override and gives the translated "Default". A known id gives its
     * provider name, and an id without a name gives an empty string.
     */
    private final String providerTitle(final String id) {
        String providerTitle;

        if (id == null) {
            providerTitle = Translator.translate("Default");
        } else {
            providerTitle = WeatherProviderManager.getProviderName(id);
            if (providerTitle == null) {
                providerTitle = "";
            }
        }

        return providerTitle;
    }

    /**
     * Commits pending edits: first the location's own settings, then LocationManager is
     * invalidated and applied. The setters use the same sequence when apply is true.
     */
    public final void applyChanges() {
        final LocationInfo info = this.locationInfo;
        if (info != null) {
            info.apply();
        }
        this.locationManager.invalidate();
        this.locationManager.apply();
    }

    /**
     * Coordinates are always included. The location id and staleness flag are added only when
     * locationInfo is set, with staleness judged at the current time by isCacheStale.
     */
    public final Bundle buildArguments() {
        if (resolvedLocationId == null) {
            throw new RuntimeException("locationId missing");
        }
        final Bundle bundle = new Bundle();
        final LatLon coords = getLocationCoordinates();

        bundle.putDouble(StationListController.EXTRA_LATITUDE, coords.getLatitude());
        bundle.putDouble(StationListController.EXTRA_LONGITUDE, coords.getLongitude());

        if (this.locationInfo != null) {
            bundle.putString(StationListController.EXTRA_LOCATION_ID, this.locationInfo.getId());

            final long now = TimeUtil.now();
            final boolean isStale = isCacheStale(now, this.locationInfo);

            bundle.putBoolean(StationListController.EXTRA_IS_STALE, isStale);
        }

        return bundle;
    }

    public final LocationInfo getLocationInfo() {
        return locationInfo;
    }

    /**
     * A chosen station takes priority over the provider; the provider id is used only when there
     * is no station, and a null id shows "Default".
     */
    public final CharSequence getCurrentWeatherTitle() {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        final String id = this.locationInfo != null ? this.locationInfo.getProviderId("current") : null;

        if (this.locationInfo != null && this.locationInfo.getStation() != null) {
            sb.append(this.getStationSummary());
        } else {
            sb.append(providerTitle(id));
        }

        return sb;
    }

    /**
     * Without a station, this gives the label of the location's current provider, or of the
     * default current provider when none is set, with an empty string if no label exists. With a
     * station, it gives the same text as buildStationLabel.
     */
    public final CharSequence getCurrentSummary() {
        final StationInfo st = this.locationInfo != null ? this.locationInfo.getStation() : null;
        CharSequence currentSummary;

        if (st == null) {
            final String providerId = getProviderId("current");
            final String title = WeatherProviderManager.getProviderLabel("current",
                    (providerId == null) ? WeatherProviderManager.getDefaultProviderId("current") : providerId);
            currentSummary = (title == null) ? "" : title;
        } else {
            currentSummary = this.buildStationLabel(st);
        }
        return currentSummary;
    }

    /**
     * Same fallback as the current summary, but with no station case: the explicit forecast
     * provider, else the default forecast provider, shown as its label or an empty string.
     */
    public final CharSequence getForecastSummary() {
        final String providerId = getProviderId("forecast");
        final String title = WeatherProviderManager.getProviderLabel("forecast",
        (providerId == null) ? WeatherProviderManager.getDefaultProviderId("forecast") : providerId);

        return (title == null) ? "" : title;
    }

    /**
     * Starts from the global current provider in WeatherProviderManager, not the location's own
     * override, which gives its name or "Default". A station on the location replaces that text.
     */
    public final CharSequence getCurrentSummaryText() {
        final String providerId = WeatherProviderManager.getProviderId("current");

        CharSequence summary = Translator.translate("Default");
        if (providerId != null) {
            final String title = WeatherProviderManager.getProviderName(providerId);
            summary = (title == null) ? "" : title;
        }

        if (this.locationInfo != null) {
            final StationInfo st = this.locationInfo.getStation();
            if (st != null) {
                summary = buildStationLabel(st);
            }
        }

        return summary;
    }

    public final LocationInfo getForecastLocationInfo() {
        return lastLocationInfo;
    }

    /**
     * Gives the location's override for the given request, such as "current" or "forecast", or
     * null when it has none or no location is loaded.
     */
    public final String getProviderId(final String requestId) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        return locationInfo != null ?
                locationInfo.getProviderId(requestId) : null;
    }

    /**
     * Gives "Default" only when there is no current override, no forecast override and no station.
     * Otherwise it gives "<current title> / <forecast title>"; for example, a forecast override
     * alone gives "Default / <forecast name>". Because the text goes through toString, the bold
     * span from a station title is dropped.
     */
    public final CharSequence getSummary() {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        final String cp = locationInfo != null ?
                locationInfo.getProviderId("current") : null;
        final String fp = locationInfo != null ?
                locationInfo.getProviderId("forecast") : null;
        if (cp == null && fp == null && (locationInfo != null ? locationInfo.getStation() : null) == null) {
            sb.append(Translator.translate("Default"));
        } else {
            sb.append(this.getCurrentWeatherTitle());

            sb.append(" / ");
            sb.append(this.providerTitle(fp));
        }

        final String text = sb.toString();
        Intrinsics.checkNotNullExpressionValue(text, "sb.toString()");

        return text;
    }

    /**
     * For the #home id with geolocation enabled, the geolocated position is used; otherwise the
     * location's earth position is used. With neither, the result is (0, 0).
     */
    public final LatLon getLocationCoordinates() {
        final LocationInfo info = locationInfo;

        final boolean isHome = locationManager.isGeoLocationEnabled();
        double lat = 0d, lon = 0d;

        if (isHome && StringUtil.equal(locationId, "#home")) {
            final GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
            lat = geoInfo.getLatitude();
            lon = geoInfo.getLongitude();
        } else if (info != null) {
            lat = info.getEarthPosition().getLatitude();
            lon = info.getEarthPosition().getLongitude();
        }

        return new LatLon(lat, lon);
    }

    /**
     * Builds the same text as buildStationLabel, but throws IllegalStateException when no station
     * is set, so callers check for a station first, as getCurrentWeatherTitle does.
     */
    public final CharSequence getStationSummary() {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        final StationInfo st = locationInfo != null ? locationInfo.getStation() : null;
        if (st == null) throw new IllegalStateException("Required value was null.");

        sb.append(st.getName());

        final String country = st.getCountry();

        if (country != null && !StringUtil.equal(country, st.getName())) {
            sb.insert(0, country + " ");
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, country.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        sb.insert(0, Translator.translate("Weather station") + ": ");

        return sb;
    }

    public final void loadCurrentLocation() {
        this.setLocationId(this.locationManager.getSelectedId());
    }

    /**
     * locationInfo is replaced only when the id resolves, but resolvedLocationId is always
     * overwritten, so a failed resolve leaves the old settings in place while buildArguments
     * starts throwing. The forecast location must resolve, otherwise this throws
     * IllegalStateException.
     */
    public final void setLocationId(final String locationId) {
        Intrinsics.checkNotNullParameter(locationId, "locationId");
        this.locationId = locationId;

        final String value = locationManager.resolveId(locationId);
        if (value != null) {
            locationInfo = LocationInfoCollection.get(value);
        }
        resolvedLocationId = value;
        final String lastInfo = locationManager.resolveForecastLocationId(locationId);
        if (lastInfo == null) throw new IllegalStateException("Required value was null.");

        lastLocationInfo = LocationInfoCollection.get(lastInfo);
    }

    /**
     * Moves the shared calculator to the given time, then evaluates it at the location's earth
     * position; a negative value counts as stale.
     */
    public final boolean isCacheStale(final long millis,
                                      final LocationInfo locationInfo) {
        Intrinsics.checkNotNullParameter(locationInfo, "locationInfo");
        getCache().setTime(millis);

        return getCache().calculate(locationInfo.getEarthPosition()).value < 0;
    }

    /**
     * invalidateStation clears any chosen station along with the provider change. With apply
     * false, the edits stay pending until applyChanges. With apply true, LocationManager is
     * invalidated and applied even when no location is loaded.
     */
    public final void setCurrentProvider(final String providerId,
                                         final boolean invalidateStation,
                                         final boolean apply) {
        Logger.info("WeatherSettingsUtil", "onCurrentProviderSelected: " + providerId + ", apply=" + apply);
        if (locationInfo != null) {
            locationInfo.setProviderId("current", providerId);
            if (invalidateStation) {
                locationInfo.setStation(null);
            }

            if (apply) {
                locationInfo.apply();
            }
        }

        if (apply) {
            locationManager.invalidate();
            locationManager.apply();
        }
    }

    public final void setForecastProvider(String providerId,
                                          final boolean apply) {
        Logger.info("WeatherSettingsUtil", "onForecastProviderSelected: " + providerId + ", apply=" + apply);
        // An empty id is reported as an error and then treated as null, which means the default
        // forecast provider.
        if (Intrinsics.areEqual("", providerId)) {
            ErrorReporter.Companion.report(new IllegalStateException("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string"));
            providerId = null;
        }
        if (locationInfo != null) {
            locationInfo.setProviderId("forecast", providerId);
            if (apply) {
                locationInfo.apply();
            }
        }

        if (apply) {
            locationManager.invalidate();
            locationManager.apply();
        }
    }

    /**
     * Unlike the other setters, apply here commits only the location's settings; LocationManager
     * is not invalidated or applied.
     */
    public final void setCurrentStation(final String providerId,
                                        final StationInfo st,
                                        final boolean apply) {
        Logger.info("WeatherSettingsUtil", "onStationSelected: providerId=" + providerId +
                ", st=" + st +
                ", apply=" + apply);

        if (locationInfo != null) {
            locationInfo.setProviderId("current", providerId);
            locationInfo.setStation(st);
            if (apply) {
                locationInfo.apply();
            }
        }
    }

    /**
     * Clears the override for the request; "current" also clears the station. Nothing is applied,
     * so applyChanges must follow for the change to take effect.
     */
    public final void resetProvider(final String request) {
        Intrinsics.checkNotNullParameter(request, "request");
        if (locationInfo != null) {
            locationInfo.setProviderId(request, null);
            if (Intrinsics.areEqual("current", request)) {
                locationInfo.setStation(null);
            }
        }
    }

    /**
     * Returns the lazily built calculator, which CacheFactory creates on the first call.
     */
    private final PositionCalculator getCache() {
        return (PositionCalculator) cacheLazy.getValue();
    }
}
