/*
 * Raw Function1 that casts its argument to DialogData and hands it to the forecast screen's
 * onMessageChanged; a null argument passes through, and any other type throws ClassCastException.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

import yo.host.ui.landscape.common.model.DialogData;

/**
 * Adapts the view model's onShowDialog function to the forecast screen. It keeps a strong
 * reference to the activity.
 */
public final class MessageCallback implements Function1 {
    public final ForecastWeatherSettingsActivity activity;

    public MessageCallback(ForecastWeatherSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object data) {
        activity.onMessageChanged((DialogData) data);
        return null;
    }
}
