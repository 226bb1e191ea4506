/*
 * Backs a list of forecast choices for a location and tracks which row is picked. onViewCreated
 * fills items and remembers the stored choice in savedId. onItemClick moves the selection and, in
 * location mode, saves it at once. In provider mode, handleBackPressed asks for confirmation
 * through onShowDialog, and onDialogPositive or onDialogNegative end the screen through onFinish.
 * onViewCreated must run first, because the other methods read items, util and locationMode.
 */
package yo.host.ui.weather.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Translator;
import weather.mp.lib.model.provider.WeatherProviderManager;
import yo.host.Host;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.options.viewmodel.WeatherSettingsViewModel;
import yo.host.ui.weather.ProviderItemData;
import yo.host.ui.weather.WeatherListItem;
import yo.host.ui.weather.WeatherSettingsUtil;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

/**
 * Serves both forecast screens. Without arguments it lists the forecast providers; a new pick is
 * confirmed on back and then saved to the location. With arguments (the location id) it lists the
 * locations to take the location's forecast from, and a pick is saved at once.
 */
public final class ForecastWeatherSettingsViewModel extends ViewModel {
    public final Signal<String> onTitleChange = new Signal<>();
    public Function1<DialogData, Unit> onShowDialog;
    public Function0<Unit> onFinish;
    private final ObservableValue<List<WeatherListItem>> items = new ObservableValue<>(new ArrayList<>());
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();
    private final LocationManager locationManager = Host.geti().getModel().getLocationManager();
    /**
     * Set once in onViewCreated, from whether arguments were given.
     */
    private boolean locationMode;
    private String savedId;

    public void onViewCreated(Bundle args) {
        locationMode = args != null;
        List<WeatherListItem> list = new ArrayList<>();
        if (locationMode) {
            util.setLocationId(args.getString(WeatherSettingsViewModel.EXTRA_LOCATION_ID));
            // util.setLocationId must run first, because the forecast location is read for that
            // id.
            savedId = util.getForecastLocationInfo().getId();
            for (LocationInfo info : LocationInfoCollection.getAll()) {
                // Every known location becomes a row with item id 5.
                list.add(new ProviderItemData(5, info.getId(), info.getName()));
            }
            onTitleChange.dispatch(Translator.translate("Forecast location"));
        } else {
            util.loadCurrentLocation();
            String id = util.getProviderId("forecast");
            savedId = id == null ? "" : id;
            // The Default row comes first and shares the id that an unset provider maps to, so it
            // is selected when no provider is stored.
            list.add(new ProviderItemData(0, "", Translator.translate("Default")));
            for (String providerId : WeatherProviderManager.getProviderIds("forecast")) {
                list.add(new ProviderItemData(0, providerId, WeatherProviderManager.getProviderName(providerId)));
            }
            onTitleChange.dispatch(Translator.translate("Weather forecast"));
        }
        // Marks the stored choice; if savedId matches no row, none is selected.
        for (WeatherListItem item : list) {
            item.setSelected(((ProviderItemData) item).getId().equals(savedId));
        }
        items.setValue(list);
    }

    public ObservableValue<List<WeatherListItem>> getItems() {
        return items;
    }

    public void onItemClick(int position) {
        List<WeatherListItem> list = items.getValue();
        for (int i = 0; i < list.size(); i++) {
            // Single choice: every row but the tapped one is cleared, in the same list object.
            list.get(i).setSelected(i == position);
        }
        items.setValue(list);
        if (locationMode) {
            String locationId = util.getLocationInfo().getId();
            locationManager.setForecastLocationId(locationId, getSelectedId());
            // The new forecast location is written, then the manager is invalidated and applied. A
            // location-mode pick needs no confirmation.
            locationManager.invalidate();
            locationManager.apply();
        }
    }

    private String getSelectedId() {
        for (WeatherListItem item : items.getValue()) {
            if (item.isSelected()) {
                return ((ProviderItemData) item).getId();
            }
        }
        // With nothing selected, the stored id comes back, which handleBackPressed reads as
        // unchanged.
        return savedId;
    }

    /** Consumes back while a new forecast provider waits for its confirmation. */
    public boolean handleBackPressed() {
        String id = getSelectedId();
        // Back proceeds as usual in location mode, when the pick equals savedId, or when nothing
        // can show the dialog.
        if (locationMode || id.equals(savedId) || onShowDialog == null) {
            return false;
        }
        DialogData dialog = new DialogData();
        String name = id.isEmpty() ? Translator.translate("Default") : WeatherProviderManager.getProviderName(id);
        dialog.message = Translator.format("Do you want to use \"{0}\" for \"{1}\"?", name, util.getLocationInfo().getName());
        onShowDialog.invoke(dialog);
        return true;
    }

    public void onDialogPositive() {
        String id = getSelectedId();
        // The Default row's empty id is saved as no provider.
        util.setForecastProvider(id.isEmpty() ? null : id, true);
        // Updated before finishing, so a later back sees no change.
        savedId = id;
        finish();
    }

    /** Leaves without saving the pick. */
    public void onDialogNegative() {
        finish();
    }

    private void finish() {
        if (onFinish != null) {
            onFinish.invoke();
        }
    }

    @Override
    protected void onCleared() {
        // Drops the view's callbacks, so the cleared model keeps no reference to the view.
        onShowDialog = null;
        onFinish = null;
        items.dispose();
    }
}
