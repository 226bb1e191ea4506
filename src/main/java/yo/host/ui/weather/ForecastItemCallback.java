/*
 * Raw Function1 that unboxes its argument as an Integer and passes it to the forecast screen's
 * onLocationSelected; a null or non-Integer argument throws.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

/** Adapts the adapter's onItemSelected function to the forecast screen. */
public final class ForecastItemCallback implements Function1 {
    public final ForecastWeatherSettingsActivity activity;

    public ForecastItemCallback(ForecastWeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object position) {
        activity.onLocationSelected((Integer) position);
        return null;
    }
}
