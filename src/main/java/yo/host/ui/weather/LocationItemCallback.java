/*
 * Raw Function1 that unboxes its argument as an Integer and passes it to the forecast location
 * screen's onLocationSelected, returning null; a null or non-Integer argument throws.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

/** Adapts the adapter's onItemSelected function to the forecast location screen. */
public final class LocationItemCallback implements Function1 {
    public final ForecastWeatherLocationSettingsActivity activity;

    public LocationItemCallback(ForecastWeatherLocationSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object position) {
        activity.onLocationSelected((Integer) position);
        return null;
    }
}
