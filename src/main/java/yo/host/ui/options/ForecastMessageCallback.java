/*
 * Adapts WeatherSettingsActivity to the Kotlin one-argument function type. The view model calls
 * invoke with a DialogData, which is cast and passed to onForecastMessage, and invoke always
 * returns null.
 */
package yo.host.ui.options;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.common.model.DialogData;

public final class ForecastMessageCallback implements Function1 {
    public final WeatherSettingsActivity activity;

    public ForecastMessageCallback(WeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object data) {
        activity.onForecastMessage((DialogData) data);
        return null;
    }
}
