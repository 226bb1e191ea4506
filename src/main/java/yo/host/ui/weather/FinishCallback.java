/*
 * Lets Kotlin code call onFinishRequested on the forecast screen through a raw Function0; invoke
 * returns null, and the activity is held strongly.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function0;

/** Adapts the view model's onFinish function to the forecast screen. */
public final class FinishCallback implements Function0 {
    public final ForecastWeatherSettingsActivity activity;

    public FinishCallback(ForecastWeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.onFinishRequested();
        return null;
    }
}
