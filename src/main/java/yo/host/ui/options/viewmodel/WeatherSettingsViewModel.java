/*
 * Drives the weather settings screen through signals: update rebuilds every row and dispatches it
 * on start, on each LocationManager change and after a switch flips. Row clicks snapshot the
 * providers in use and ask the view to open a screen; onActivityResult applies the staged change
 * and may ask, through the two message callbacks, whether the new provider should serve the other
 * request too. onViewCreated and onViewDestroyed must pair, as they add and remove the location
 * observer.
 */
package yo.host.ui.options.viewmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Translator;
import weather.mp.lib.model.provider.WeatherProviderManager;
import yo.host.Host;
import yo.host.ui.landscape.common.model.ActivityRequest;
import yo.host.ui.landscape.common.model.ControlItem;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.weather.WeatherSettingsUtil;
import yo.lib.mp.model.location.LocationManager;

/**
 * The weather settings of the selected location: its current, forecast and forecast-location rows,
 * the three display switches and the report button. Each row opens its screen; what that screen
 * staged is applied when it returns.
 */
public final class WeatherSettingsViewModel extends ViewModel {
    public static final String EXTRA_LOCATION_ID = "locationId";
    /**
     * Switch ids 2, 3 and 4 index these two arrays at id - 2, so id 3 is the UV index key and
     * title.
     */
    private static final String[] OPTION_KEYS = {"show_water_temperature", "show_uv_index", "show_rain_chance"};
    private static final String[] OPTION_TITLES = {"Water temperature", "UV index", "Chance of rain"};

    public final Signal<PropertyItem> onCurrentProviderChange = new Signal<>();
    public final Signal<PropertyItem> onForecastProviderChange = new Signal<>();
    public final Signal<PropertyItem> onLocationProviderChange = new Signal<>();
    public final Signal<ActivityRequest> onOpenActivity = new Signal<>();
    public final Signal<ControlItem> onReportWeatherButtonChange = new Signal<>();
    public final Signal<ControlItem> onWaterTemperatureChange = new Signal<>();
    public final Signal<ControlItem> onUvIndexChange = new Signal<>();
    public final Signal<ControlItem> onRainChanceChange = new Signal<>();
    /**
     * Set by the view; a null callback suppresses the question.
     */
    public Function1<DialogData, Unit> onShowForecastMessage;
    public Function1<DialogData, Unit> onShowCurrentMessage;

    private final WeatherSettingsUtil util = new WeatherSettingsUtil();
    private final LocationManager locationManager = Host.geti().getModel().getLocationManager();
    private final SharedPreferences options = Host.geti().hostContext.getSharedPreferences("options", Context.MODE_PRIVATE);
    private final EventListener<Object> locationObserver = value -> update();
    /** The providers the location used when a screen was opened, to see what it changed. */
    private String openedCurrentId;
    private String openedForecastId;

    public void onViewCreated() {
        locationManager.onChange.add(locationObserver);
        // The location is loaded before update so the summaries describe it.
        util.loadCurrentLocation();
        update();
    }

    public void onViewDestroyed() {
        locationManager.onChange.remove(locationObserver);
        // Cleared so a result arriving without a view shows no question and the view is no longer
        // referenced.
        onShowForecastMessage = null;
        onShowCurrentMessage = null;
    }

    private void update() {
        // Row ids: 0 current, 1 forecast, 5 forecast location, 2 to 4 the switches, 6 the report
        // button; onPropertyClick and onSwitchChange rely on them.
        onCurrentProviderChange.dispatch(new PropertyItem(0, Translator.translate("Current weather"), util.getCurrentSummary()));
        onForecastProviderChange.dispatch(new PropertyItem(1, Translator.translate("Weather forecast"), util.getForecastSummary()));
        onLocationProviderChange.dispatch(new PropertyItem(5, Translator.translate("Forecast location"), util.getForecastLocationInfo().getName()));
        onWaterTemperatureChange.dispatch(createSwitch(2));
        onUvIndexChange.dispatch(createSwitch(3));
        onRainChanceChange.dispatch(createSwitch(4));
        onReportWeatherButtonChange.dispatch(new ControlItem(6, Translator.translate("Report weather")));
    }

    private ControlItem createSwitch(int id) {
        ControlItem item = new ControlItem(id, Translator.translate(OPTION_TITLES[id - 2]));
        // An option never written reads as true, so every switch starts checked.
        item.isChecked = options.getBoolean(OPTION_KEYS[id - 2], true);
        return item;
    }

    public void onSwitchChange(boolean isChecked, ControlItem item) {
        // item.id must be 2, 3 or 4 or the index leaves the arrays; apply updates the preferences
        // in memory at once, so update reads the new value.
        options.edit().putBoolean(OPTION_KEYS[item.id - 2], isChecked).apply();
        update();
    }

    /** Rows 0, 1 and 5 open the current (1), forecast (2) and forecast location (3) screens. */
    public void onPropertyClick(int id) {
        // Taken for every click, even one that opens nothing, so onActivityResult compares against
        // the providers in use at the latest click.
        openedCurrentId = getUsedProviderId("current");
        openedForecastId = getUsedProviderId("forecast");
        if (id == 0) {
            onOpenActivity.dispatch(new ActivityRequest(1, null));
        } else if (id == 1) {
            onOpenActivity.dispatch(new ActivityRequest(2, null));
        } else if (id == 5) {
            Bundle args = new Bundle();
            // Only the location screen gets arguments: the id of the location util holds.
            args.putString(EXTRA_LOCATION_ID, util.getLocationInfo().getId());
            onOpenActivity.dispatch(new ActivityRequest(3, args));
        }
    }

    /**
     * Applies what the screen staged, then asks about the other request when the screen changed a
     * provider that serves it too: a new current provider may give the forecast as well (the
     * current message), a new forecast provider the current weather, in place of any station (the
     * forecast message).
     */
    public void onActivityResult(int requestCode) {
        // The location is reloaded before applying, and the providers are read only after both, so
        // they include the screen's change.
        util.loadCurrentLocation();
        util.applyChanges();
        String currentId = getUsedProviderId("current");
        String forecastId = getUsedProviderId("forecast");
        // Example: the current screen opened with A and closed with B while the forecast uses C;
        // if B serves the forecast and differs from A and C, the view is asked whether to use B
        // for the forecast. Request code 3 never asks.
        if (requestCode == 1 && offersOther(currentId, openedCurrentId, "forecast", forecastId) && onShowCurrentMessage != null) {
            onShowCurrentMessage.invoke(createMessage(currentId, "Weather forecast"));
        } else if (requestCode == 2 && offersOther(forecastId, openedForecastId, "current", currentId) && onShowForecastMessage != null) {
            onShowForecastMessage.invoke(createMessage(forecastId, "Current weather"));
        }
    }

    /** The location's own provider for the request, else the default it falls back to. */
    private String getUsedProviderId(String request) {
        String id = util.getProviderId(request);
        // Never null, since getDefaultProviderId never is; offersOther relies on that for equals.
        return id != null ? id : WeatherProviderManager.getDefaultProviderId(request);
    }

    /**
     * True only when the provider changed during the screen, differs from what the other request
     * already uses, and has a non-null label for the other request.
     */
    private static boolean offersOther(String id, String openedId, String otherRequest, String otherId) {
        return !id.equals(openedId) && !id.equals(otherId)
                && WeatherProviderManager.getProviderLabel(otherRequest, id) != null;
    }

    private static DialogData createMessage(String providerId, String request) {
        DialogData data = new DialogData();
        // Only message is filled; onPositive, onNegative and onNeutral stay null.
        data.message = Translator.format("Do you want to use \"{0}\" for \"{1}\"?",
                WeatherProviderManager.getProviderName(providerId), Translator.translate(request));
        return data;
    }

    public void onCurrentMessageAccepted() {
        // Makes the forecast follow the current provider now in use, the one the question named.
        util.setForecastProvider(getUsedProviderId("current"), true);
    }

    /** Declining keeps the providers as they are. */
    public void onCurrentMessageDeclined() {
    }

    public void onForecastMessageAccepted() {
        // Makes current weather use the forecast provider now in use, the one the question named.
        util.setCurrentProvider(getUsedProviderId("forecast"), true, true);
    }

    /** Declining keeps the providers as they are. */
    public void onForecastMessageDeclined() {
    }
}
