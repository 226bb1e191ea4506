/*
 * Backs the current-weather settings screen. It builds one observable list of rows from a provider
 * list controller and, when the screen arguments allow it, from a station list controller. Taps,
 * dialog answers and activity results become stored provider and station choices. onViewCreated
 * must run first: it loads the location through WeatherSettingsUtil and creates the controllers
 * that later calls use. The view registers callbacks through the setters, and the view model
 * reports dialogs, messages and row changes through them. Selection lives on the row objects,
 * while providerChanged, forecastSelected and serviceDisabled decide what happens when the user
 * leaves the screen.
 */
package yo.host.ui.weather.current;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.mp.Logger;
import rs.lib.mp.TraceFlags;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.geo.LatLon;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.thread.ThreadChecker;

import weather.mp.lib.model.provider.WeatherProviderManager;

import yo.host.Host;
import yo.host.license.LicenseManager;
import yo.host.ui.landscape.common.model.ActivityRequest;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.landscape.common.model.StationLoadingStatus;
import yo.host.ui.weather.ProviderItem;
import yo.host.ui.weather.ProviderItemData;
import yo.host.ui.weather.ProviderListController;
import yo.host.ui.weather.StationItem;
import yo.host.ui.weather.StationListController;
import yo.host.ui.weather.WeatherListItem;
import yo.host.ui.weather.WeatherSettingsUtil;
import yo.host.ui.weather.map.StationMap;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.StationInfo;

/**
 * ViewModel for the current weather settings screen.
 * Manages weather provider and station selection state.
 */
public final class CurrentWeatherSettingsViewModel extends ViewModel {


    /**
     * Static holder for buildConfirmationMessage, which onItemClick uses to word the warning for
     * private stations.
     */
    public static final Companion Companion = new Companion();

    /**
     * Screen title, set once in onViewCreated from the translated text.
     */
    @NotNull
    private final ObservableValue<String> title = new ObservableValue<String>("");
    /**
     * All rows in display order: the provider header and provider rows first, then the station
     * section that handleStationLoadingStatus appends and rebuilds; observers are triggered by
     * setting a list again.
     */
    @NotNull
    private final ObservableValue<List<WeatherListItem>> items = new ObservableValue<List<WeatherListItem>>(CollectionsKt.emptyList());

    /**
     * The callbacks below are set by the view and cleared in onCleared; each is optional, and
     * every call site skips a null one.
     */
    @Nullable
    private Function1<? super WeatherListItem, Unit> itemChangeListener;
    @Nullable
    private Function1<? super DialogData, Unit> forecastDialogListener;
    @Nullable
    private Function1<? super String, Unit> messageListener;
    @Nullable
    private Function0<Unit> linkClickListener;
    @Nullable
    private Function1<? super ActivityRequest, Unit> headerButtonListener;
    @Nullable
    private Function1<? super WeatherListItem, Unit> stationSelectedListener;
    @Nullable
    private Function0<Unit> stationUnavailableCallback;
    @Nullable
    private Function1<? super DialogData, Unit> privateStationDialogListener;
    @Nullable
    private Function0<Unit> doneCallback;

    /**
     * Kept so isStationSettingsAllowed gives the same answer at setup and in onCleared.
     */
    @Nullable
    private Bundle arguments;

    /**
     * Created in onViewCreated; the station controller exists only when isStationSettingsAllowed
     * returned true there.
     */
    private ProviderListController providerListController;
    private StationListController stationListController;

    /**
     * True after a provider row is chosen through selectItemAt and reset by selectStation;
     * onBackPressed runs its save flow only while this is true and no station row is selected.
     */
    private boolean providerChanged;
    /**
     * License state captured in onViewCreated and after each detected change, so refreshIfChanged
     * can notice a flip of isUnlimited.
     */
    private boolean lastStationSettingState;
    private final WeatherSettingsUtil weatherRepository;
    /**
     * Set once the user accepts the forecast question, so that persistProviderSelection(true) also
     * resets the forecast provider.
     */
    private boolean forecastSelected;
    /**
     * Set by the forecast dialog's neutral answer; shouldAskForecast then returns false for the
     * rest of this view model's life.
     */
    private boolean serviceDisabled;

    public CurrentWeatherSettingsViewModel() {
        this.weatherRepository = new WeatherSettingsUtil();
    }

    @NotNull
    public final ObservableValue<String> getTitle() {
        return title;
    }

    // Debug check: at most one item may be selected
    public final void assertSingleSelection() {
        // Outside debug builds the check returns at once, so several selected rows pass unnoticed
        // there.
        if (!TraceFlags.isDebug) return;
        Iterable<WeatherListItem> allItems = items.getValue();

        ArrayList<WeatherListItem> selectedItems = new ArrayList<WeatherListItem>();
        for (WeatherListItem item : allItems) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        // Zero or one selected row passes; two or more throw.
        if (!(selectedItems.size() < 2)) {
            throw new IllegalStateException("Check failed.");
        }
    }

    @NotNull
    public final ObservableValue<List<WeatherListItem>> getItems() {
        return items;
    }

    /**
     * The cast narrows the stored wildcard type so callers can pass any WeatherListItem.
     */
    @Nullable
    public final Function1<WeatherListItem, Unit> getItemChangeListener() {
        return (Function1<WeatherListItem, Unit>) this.itemChangeListener;
    }

    /**
     * Must be called before any other handler: setupProviderList needs the location info that
     * loadCurrentLocation provides, and throws if it is still null.
     */
    public final void onViewCreated(@Nullable Bundle arguments) {
        this.arguments = arguments;

        // Snapshot taken before the lists are built, so refreshIfChanged compares against the
        // license state the rows were first built with.
        lastStationSettingState = Host.geti().getModel().getLicenseManager().isUnlimited();

        // Load current location/provider info
        weatherRepository.loadCurrentLocation();

        this.title.setValue(Translator.translate("Current weather"));
        // Provider rows go in first, so station rows, which arrive later through the loading
        // status hook, land after them.
        setupProviderList();

        if (isStationSettingsAllowed()) {
            setupStationList();
        }
    }

    /**
     * Returns true when it consumes the back press to show a dialog or message, and false to let
     * the screen close.
     */
    public final boolean onBackPressed() {
        Logger.info("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=" + providerChanged + ", stationSelected=" + isStationSelected());

        // Check if provider changed and no station selected
        if (providerChanged && !isStationSelected()) {
            // The forecast question comes first; each of its answers that saves calls
            // prepareCurrentSave on its own.
            if (shouldAskForecast()) {
                showReceiveForecastDialog();
                return true;
            }

            // prepareCurrentSave returns false when it showed a confirmation message instead of
            // saving, so the screen stays open; when it saved, back proceeds.
            if (!prepareCurrentSave()) {
                return true;
            }
        }

        return false;
    }

    public final void onItemClick(int position) {
        Logger.info("CurrentWeatherSettingsViewModel", "onItemClick: " + position);
        WeatherListItem listItem = items.getValue().get(position);

        // A row at this position that is not a StationItem throws IllegalStateException.
        if (!(listItem instanceof StationItem)) {
            throw new IllegalStateException("Check failed.");
        }

        Host host = Host.geti();
        Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        LicenseManager settings = host.getModel().getLicenseManager();
        StationItem station = (StationItem) listItem;
        // Premium stations need an unlimited license; otherwise the view is told through
        // stationUnavailableCallback and nothing is selected, which keeps onStationSelected's
        // precondition.
        if (station.isPremium() && !settings.isUnlimited()) {
            Function0<Unit> callback = this.stationUnavailableCallback;
            if (callback != null) {
                callback.invoke();
            }
            return;
        }

        StationInfo stationInfo = station.getStationInfo();
        boolean isPrivate = stationInfo != null && stationInfo.isPrivate();

        // A private station is selected only after the user confirms the warning dialog, whose
        // positive action runs selectStation; with no dialog listener registered, nothing is
        // selected.
        if (isPrivate && stationInfo != null) {
            DialogData dialog = new DialogData();
            dialog.message = Companion.buildConfirmationMessage(stationInfo);
            dialog.onPositive = () -> {
                selectStation(station);
                return Unit.INSTANCE;
            };
            Function1<? super DialogData, Unit> listener = this.privateStationDialogListener;
            if (listener != null) {
                listener.invoke(dialog);
            }
            return;
        }

        selectStation(station);
    }

    public final void onLinkClick() {
        Logger.info("CurrentWeatherSettingsViewModel", "onLinkClick");
        Function0<Unit> callback = this.linkClickListener;
        if (callback != null) {
            callback.invoke();
        }
    }

    public final void onHeaderButtonClick() {
        Logger.info("CurrentWeatherSettingsViewModel", "onHeaderButtonClick");
        LatLon coordinates = weatherRepository.getLocationCoordinates();
        LocationInfo locationInfo = weatherRepository.getLocationInfo();
        // The map needs the location id, so without location info the click does nothing.
        if (locationInfo != null) {
            Bundle bundle = StationMap.Companion.createArguments(
                    coordinates.getLatitude(),
                    coordinates.getLongitude(),
                    locationInfo.getId()
            );
            // Request code 11 ties this request to the branch in onActivityResult that reads the
            // chosen station id.
            ActivityRequest request = new ActivityRequest(11, bundle);
            Function1<? super ActivityRequest, Unit> listener = this.headerButtonListener;
            if (listener != null) {
                listener.invoke(request);
            }
        }
    }

    /**
     * The user accepted the save. resetProvider is called for current, and also for forecast if
     * chosen, before the selected provider id is written; then doneCallback tells the view to
     * finish.
     */
    public final void onSettingsConfirmed() {
        persistProviderSelection(true);
        Function0<Unit> callback = this.doneCallback;
        if (callback != null) {
            callback.invoke();
        }
    }

    /**
     * Same as onSettingsConfirmed, but skips the resetProvider calls and writes only the selected
     * provider id.
     */
    public final void onSettingsDeclined() {
        persistProviderSelection(false);
        Function0<Unit> callback = this.doneCallback;
        if (callback != null) {
            callback.invoke();
        }
    }

    /**
     * Handles the result of the map opened by onHeaderButtonClick. The returned station_id is
     * looked up among the loaded stations, and a match is selected and reported to
     * stationSelectedListener. An unknown id, another request code or missing data changes
     * nothing.
     */
    public final void onActivityResult(int requestCode, @Nullable Intent data) {
        if (requestCode == 11 && data != null) {
            String id = data.getStringExtra("station_id");
            StationListController controller = stationListController;
            // Linear search: station is reset to null at the end of every non-matching pass, so it
            // is non-null afterwards only for a station whose id equals the returned one.
            Iterator<StationItem> it = controller.getStations().iterator();
            StationItem station = null;
            while (it.hasNext()) {
                station = it.next();
                if (Intrinsics.areEqual(station.getId(), id)) {
                    break;
                }
                station = null;
            }
            if (station != null) {
                selectStation(station);
                Function1<? super WeatherListItem, Unit> listener = this.stationSelectedListener;
                if (listener != null) {
                    listener.invoke(station);
                }
            }
        }
    }

    /**
     * Rows are not touched here; they are rebuilt through the hooks registered in
     * setupStationList.
     */
    public final void reloadStations() {
        StationListController controller = stationListController;
        controller.load();
    }

    /**
     * Routes by row type: item id 0 records a provider choice, item id 1 is cast to StationItem
     * and stored, and rows with any other id are ignored.
     */
    public final void selectItemAt(int index) {
        WeatherListItem item = items.getValue().get(index);
        if (item.getItemId() == 0) {
            onProviderSelected(item);
        } else if (item.getItemId() == 1) {
            onStationSelected((StationItem) item);
        }
    }

    /**
     * Delegates to the station controller; this list changes only through the hooks set in
     * setupStationList.
     */
    public final void removeStation(@NotNull StationItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        StationListController controller = stationListController;
        controller.removeStation(item);
    }

    /**
     * When isUnlimited flipped since the last snapshot, stores the new state and sets the same
     * list again so observers redraw, for example premium station rows. An unchanged state sets
     * nothing.
     */
    public final void refreshIfChanged() {
        boolean changed = isStationSettingChanged();
        if (changed) {
            lastStationSettingState = Host.geti().getModel().getLicenseManager().isUnlimited();
            this.items.setValue(this.items.getValue());
        }
    }

    /**
     * The setters store the view's callbacks, each replacing any earlier one.
     */
    public final void setItemChangeListener(@Nullable Function1<? super WeatherListItem, Unit> listener) {
        this.itemChangeListener = listener;
    }

    public final void setHeaderButtonListener(@Nullable Function1<? super ActivityRequest, Unit> listener) {
        this.headerButtonListener = listener;
    }

    public final void setStationSelectedListener(@Nullable Function1<? super WeatherListItem, Unit> listener) {
        this.stationSelectedListener = listener;
    }

    public final void setForecastDialogListener(@Nullable Function1<? super DialogData, Unit> listener) {
        this.forecastDialogListener = listener;
    }

    public final void setMessageListener(@Nullable Function1<? super String, Unit> listener) {
        this.messageListener = listener;
    }

    public final void setPrivateStationDialogListener(@Nullable Function1<? super DialogData, Unit> listener) {
        this.privateStationDialogListener = listener;
    }

    public final void setLinkClickListener(@Nullable Function0<Unit> callback) {
        this.linkClickListener = callback;
    }

    public final void setStationUnavailableCallback(@Nullable Function0<Unit> callback) {
        this.stationUnavailableCallback = callback;
    }

    public final void setDoneCallback(@Nullable Function0<Unit> callback) {
        this.doneCallback = callback;
    }

    /**
     * Records only that the provider changed; the provider id itself is read later from the
     * selected row by findCurrentProviderId.
     */
    private final void onProviderSelected(WeatherListItem item) {
        Logger.info("CurrentWeatherSettingsViewModel", "onProviderSelected: " + item);
        this.providerChanged = true;
        assertSingleSelection();
    }

    private final void onStationSelected(StationItem station) {
        Logger.info("CurrentWeatherSettingsViewModel", "onStationSelected: " + station);
        Host host = Host.geti();
        Intrinsics.checkNotNullExpressionValue(host, "Host.geti()");
        LicenseManager settings = host.getModel().getLicenseManager();
        // Callers must have checked the license already; onItemClick does so before it reaches
        // selectStation.
        if (station.isPremium() && !settings.isUnlimited()) {
            throw new IllegalStateException("Check failed.".toString());
        }

        // A station whose id is empty is stored with a null provider id; any other station passes
        // its own provider id.
        String providerId = Intrinsics.areEqual("", station.getId()) ? null : station.getProviderId();
        StationInfo stationInfo = station.getStationInfo();
        weatherRepository.setCurrentStation(providerId, stationInfo, false);

        assertSingleSelection();
    }

    /**
     * Moves the selection mark to the row of the given station and reports both changed rows to
     * itemChangeListener.
     */
    private final void updateSelectionState(StationItem item) {
        List<WeatherListItem> list = items.getValue();

        WeatherListItem previousSelection = null;
        // Only the first selected row is cleared, and it may be a provider row; this relies on the
        // single-selection rule that assertSingleSelection checks.
        Iterator<WeatherListItem> it = list.iterator();
        while (it.hasNext()) {
            WeatherListItem candidate = it.next();
            if (candidate.isSelected()) {
                previousSelection = candidate;
                break;
            }
        }
        // Deselect previous
        if (previousSelection != null) {
            previousSelection.setSelected(false);
            Function1<? super WeatherListItem, Unit> listener = this.itemChangeListener;
            if (listener != null) {
                listener.invoke(previousSelection);
            }
        }

        // Select new
        WeatherListItem newSelection = null;
        // Matching is by id rather than by object, so a reloaded StationItem for the same station
        // is still found; if none matches, no row ends up selected.
        it = list.iterator();
        while (it.hasNext()) {
            WeatherListItem candidate = it.next();
            if (candidate instanceof StationItem && Intrinsics.areEqual(((StationItem) candidate).getId(), item.getId())) {
                newSelection = candidate;
                break;
            }
        }

        if (newSelection != null) {
            newSelection.setSelected(true);
            Function1<? super WeatherListItem, Unit> listener = this.itemChangeListener;
            if (listener != null) {
                listener.invoke(newSelection);
            }
        }
    }

    /**
     * Writes the selected provider row's id as the current provider, or null when no row is
     * selected or its id is empty. With setStationToHome true, resetProvider runs first for
     * current and, when forecastSelected is set, for forecast.
     */
    private final void persistProviderSelection(boolean setStationToHome) {
        String providerId = findCurrentProviderId();

        if (setStationToHome) {
            weatherRepository.resetProvider("current");
            if (forecastSelected) {
                weatherRepository.resetProvider("forecast");
            }
        }

        WeatherProviderManager.setProviderId("current", providerId);
    }

    /**
     * If WeatherSettingsUtil already holds a current provider id, it shows a confirmation message
     * and returns false. Otherwise it persists without resets and returns true, telling the caller
     * it may finish.
     */
    private final boolean prepareCurrentSave() {
        String currentProviderId = weatherRepository.getProviderId("current");

        if (currentProviderId != null) {
            showUseProviderConfirmation();
            return false;
        }

        persistProviderSelection(false);
        return true;
    }

    private final boolean isStationSettingChanged() {
        boolean lastState = this.lastStationSettingState;
        return lastState != Host.geti().getModel().getLicenseManager().isUnlimited();
    }

    /**
     * Asks whether the forecast should also come from the provider with id foreca. The positive
     * answer sets that forecast provider, the negative keeps only the current choice, and the
     * neutral one stops the question from being asked again.
     */
    private final void showReceiveForecastDialog() {
        String message = Translator.format(
                "Receive Weather Forecast from \"{0}\" as well?",
                WeatherProviderManager.getProviderName("foreca")
        );

        DialogData dialog = new DialogData();
        dialog.message = message;
        dialog.onPositive = () -> {
            applyForecastProvider();
            return Unit.INSTANCE;
        };
        dialog.onNegative = () -> {
            applyCurrentOnly();
            return Unit.INSTANCE;
        };
        dialog.onNeutral = () -> {
            setServiceDisabled();
            return Unit.INSTANCE;
        };

        Function1<? super DialogData, Unit> listener = this.forecastDialogListener;
        if (listener != null) {
            listener.invoke(dialog);
        }
    }

    /**
     * forecastSelected is set before saving so a later onSettingsConfirmed also resets the
     * forecast provider; doneCallback fires only when prepareCurrentSave saved at once.
     */
    private final void applyForecastProvider() {
        forecastSelected = true;
        WeatherProviderManager.setProviderId("forecast", "foreca");
        if (prepareCurrentSave()) {
            Function0<Unit> callback = this.doneCallback;
            if (callback != null) {
                callback.invoke();
            }
        }
    }

    private final void setServiceDisabled() {
        serviceDisabled = true;
    }

    /**
     * Same save path as applyForecastProvider, without touching the forecast provider.
     */
    private final void applyCurrentOnly() {
        if (prepareCurrentSave()) {
            Function0<Unit> callback = this.doneCallback;
            if (callback != null) {
                callback.invoke();
            }
        }
    }

    /**
     * Builds the question from the selected provider's name and the location name; a missing
     * location name becomes an empty string rather than the text null.
     */
    private final void showUseProviderConfirmation() {
        String providerTitle = getCurrentProviderTitle();
        LocationInfo locationInfo = weatherRepository.getLocationInfo();

        String locationName = (locationInfo != null ? locationInfo.getName() : null);
        if (locationName == null) {
            locationName = "";
        }

        String message = Translator.format(
                "Do you want to use \"{0}\" for \"{1}\"?",
                providerTitle,
                locationName
        );

        Function1<? super String, Unit> listener = this.messageListener;
        if (listener != null) {
            listener.invoke(message);
        }
    }

    private final void selectStation(StationItem station) {
        // Cleared first, so onBackPressed no longer starts the provider save flow once a station
        // is chosen.
        this.providerChanged = false;
        updateSelectionState(station);

        // Find item index in the current list structure
        List<WeatherListItem> list = items.getValue();
        // Stays -1 when no station row has the same id.
        int index = -1;
        int position = 0;

        Iterator<WeatherListItem> it = list.iterator();
        while (it.hasNext()) {
            WeatherListItem candidate = it.next();
            if (candidate instanceof StationItem && Intrinsics.areEqual(((StationItem) candidate).getId(), station.getId())) {
                index = position;
                break;
            }
            position++;
        }

        // Runs the selection through selectItemAt, which stores the station via onStationSelected
        // for station rows. A station with no row, e.g. while the rows are reloading, is stored
        // directly.
        if (index == -1) {
            onStationSelected(station);
        } else {
            selectItemAt(index);
        }
    }

    /**
     * True when any selected row has item id 1, the id selectItemAt treats as a station row.
     */
    private final boolean isStationSelected() {
        List<WeatherListItem> list = items.getValue();

        for (WeatherListItem item : list) {
            if (item.getItemId() == 1 && item.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: a selected provider of foreca-nowcasting with any forecast provider other than
     * foreca gives true. The same provider with the forecast already foreca gives false, as does
     * any other current provider or an earlier neutral answer.
     */
    private final boolean shouldAskForecast() {
        if (serviceDisabled) {
            return false;
        }

        String providerId = findCurrentProviderId();

        boolean isForecastable = Intrinsics.areEqual("foreca", providerId) || Intrinsics.areEqual("foreca-nowcasting", providerId);
        if (!isForecastable) {
            return false;
        }

        String forecastProvider = WeatherProviderManager.getProviderId("forecast");
        return !Intrinsics.areEqual("foreca", forecastProvider);
    }

    /**
     * Reads the first selected row with item id 0, whose cast assumes such rows implement
     * ProviderItemData; an empty id is returned as null, the same as no selection.
     */
    private final String findCurrentProviderId() {
        List<WeatherListItem> list = items.getValue();

        for (WeatherListItem item : list) {
            if (item.isSelected() && item.getItemId() == 0) {
                ProviderItemData provider = (ProviderItemData) item;
                if (Intrinsics.areEqual(provider.getId(), "")) {
                    return null;
                }
                return provider.getId();
            }
        }

        return null;
    }

    /**
     * Falls back to the default current provider when nothing is selected, and to an empty title
     * when the manager has no name for the id.
     */
    private final String getCurrentProviderTitle() {
        String providerId = findCurrentProviderId();
        String title = WeatherProviderManager.getProviderName(providerId != null ? providerId : WeatherProviderManager.getDefaultProviderId("current"));
        return title != null ? title : "";
    }

    private final boolean isStationSettingsAllowed() {
        Bundle args = this.arguments;
        // Defaults to true both without arguments and without the allow_station_settings key.
        return args != null ? args.getBoolean("allow_station_settings", true) : true;
    }

    private final void setupProviderList() {
        String providerId = WeatherProviderManager.getProviderId("current");
        if (providerId == null) {
            providerId = "";
        }

        LocationInfo locationInfo = weatherRepository.getLocationInfo();
        if (locationInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The stored current provider is preselected only when the location has no station set;
        // with a station set, the controller gets null and nothing is preselected.
        String preselectedList = locationInfo.getStation() != null ? null : providerId;

        this.providerListController = new ProviderListController(locationInfo, preselectedList);
        ProviderListController controller = this.providerListController;
        // Registered before load, so row changes made while loading already reach the view; a null
        // row is rejected.
        controller.onItemChanged.add(it -> {
            if (it == null) {
                throw new IllegalStateException("Required value was null.");
            }
            Function1<WeatherListItem, Unit> listener = getItemChangeListener();
            if (listener != null) {
                listener.invoke(it);
            }
            return Unit.INSTANCE;
        });

        // The list starts with a header row tagged p, followed by the controller's rows.
        List<WeatherListItem> items = new ArrayList<WeatherListItem>();
        items.add(new ProviderItem(Translator.translate("Weather service"), "p"));
        ProviderListController controller1 = this.providerListController;
        items.addAll(controller1.getItems());
        this.items.setValue(items);

        ProviderListController controller2 = this.providerListController;
        controller2.load();
    }

    /**
     * Wires the station controller to this list: loading status changes rebuild the station rows,
     * item changes go to the view, and list changes set the current list again. load is called
     * last, after all three hooks are in place.
     */
    private final void setupStationList() {
        Bundle bundle = weatherRepository.buildArguments();
        this.stationListController = new StationListController(bundle);

        StationListController stationController = this.stationListController;
        stationController.setOnLoadingStatusChange(status -> {
            Intrinsics.checkNotNullParameter(status, "status");
            handleStationLoadingStatus(status);
            return Unit.INSTANCE;
        });

        stationController = this.stationListController;
        stationController.setOnItemChange(it -> {
            Intrinsics.checkNotNullParameter(it, "it");
            Function1<WeatherListItem, Unit> listener = getItemChangeListener();
            if (listener != null) {
                listener.invoke(it);
            }
            return Unit.INSTANCE;
        });

        stationController = this.stationListController;
        stationController.setOnListChange(() -> {
            getItems().setValue(getItems().getValue());
            return Unit.INSTANCE;
        });

        StationListController controller = this.stationListController;
        controller.load();
    }

    /**
     * Rebuilds the station section on a copy and sets it once at the end, and must run on the
     * thread ThreadChecker.check expects. Example: on PROGRESS, earlier station rows, the header
     * tagged s and the rows with ids 4 and 6 are dropped, and a row with id 2 is appended. After a
     * load with three stations, the id-2 row is removed and the header, the three stations and an
     * id-6 row follow.
     */
    private final void handleStationLoadingStatus(StationLoadingStatus status) {
        ThreadChecker.check();
        Logger.info("CurrentWeatherSettingsViewModel", "handleStationLoadingStatus: " + status);
        List<WeatherListItem> currentItems = CollectionsKt.toMutableList(items.getValue());

        if (status == StationLoadingStatus.PROGRESS) {
            CollectionsKt.removeAll(currentItems, ProgressItemFilter.INSTANCE);
            currentItems.add(new WeatherListItem(2, ""));
        } else if (status == StationLoadingStatus.ERROR) {
            // On error, the id-2 row and the station header are dropped; the stations already
            // known are shown again under a fresh header, followed by rows with ids 6 and 4.
            CollectionsKt.removeAll(currentItems, ErrorItemFilter.INSTANCE);

            StationListController controller = this.stationListController;
            Collection stations = controller.getStations();
            if (stations == null) {
                throw new IllegalStateException("Required value was null.");
            }

            boolean hasStations = !stations.isEmpty();

            if (hasStations) {
                currentItems.add(createStationsHeader());
            }

            currentItems.addAll(stations);
            currentItems.add(new WeatherListItem(6, ""));
            currentItems.add(new WeatherListItem(4, ""));
        } else {
            StationListController controller1 = this.stationListController;
            Collection stations = controller1.getStations();
            if (stations == null) {
                throw new IllegalStateException("Required value was null.");
            }

            boolean isStationsEmpty = stations.isEmpty();
            if (!isStationsEmpty) {
                currentItems.add(createStationsHeader());
                StationListController controller2 = this.stationListController;
                Collection allStations = controller2.getStations();
                if (allStations == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                CollectionsKt.removeAll(currentItems, StationItemFilter.INSTANCE);
                currentItems.addAll(allStations);
                currentItems.add(new WeatherListItem(6, ""));
            } else {
                // With no stations, no header is added: only rows with ids 1 and 2 are dropped,
                // and an id-6 row is appended.
                CollectionsKt.removeAll(currentItems, EmptyItemFilter.INSTANCE);
                currentItems.add(new WeatherListItem(6, ""));
            }
        }

        items.setValue(currentItems);
    }

    /**
     * Header row for the station section, titled with the location name and the translated Weather
     * stations text; tag s lets the filters find it, and its Map button is made visible.
     */
    private final WeatherListItem createStationsHeader() {
        LocationInfo locationInfo = weatherRepository.getLocationInfo();
        if (locationInfo == null) {
            throw new IllegalStateException("Required value was null.");
        }

        ProviderItem item = new ProviderItem(
                locationInfo.getName() + " - " + Translator.translate("Weather stations"),
                "s"
        );
        item.setButtonVisible(true);
        item.setButtonText(Translator.translate("Map"));
        return item;
    }

    /**
     * Disposes both observables and drops every view callback; the station controller is disposed
     * only under the same isStationSettingsAllowed condition that created it.
     */
    @Override
    protected void onCleared() {
        this.items.dispose();
        this.title.dispose();
        this.itemChangeListener = null;
        this.doneCallback = null;
        this.forecastDialogListener = null;
        this.messageListener = null;
        this.linkClickListener = null;
        this.headerButtonListener = null;
        this.stationSelectedListener = null;
        this.stationUnavailableCallback = null;
        this.privateStationDialogListener = null;

        ProviderListController providerController = this.providerListController;
        providerController.dispose();

        if (isStationSettingsAllowed()) {
            StationListController stationController = this.stationListController;
            stationController.dispose();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Example: provider name A and station name B give the source A B, while equal names give
         * just that name, or an empty string if it is null. trimIndent strips the blank first and
         * last lines and the shared indent, leaving the warning and two line breaks before the
         * question.
         */
        public final String buildConfirmationMessage(@NotNull StationInfo stationInfo) {
            Intrinsics.checkNotNullParameter(stationInfo, "stationInfo");
            String source = stationInfo.getProviderName() + " " + stationInfo.getName();

            if (Intrinsics.areEqual(stationInfo.getProviderName(), stationInfo.getName())) {
                source = stationInfo.getName();
                if (source == null) {
                    source = "";
                }
            }

            String message = Translator.format(
                    "Private Weather Stations may not be reliable."
            );

            String warning = StringsKt.trimIndent("\n     " + message + "\n\n\n     ");

            return warning + Translator.format("Do you really want to receive the weather from \"{0}\"?", source);
        }
    }
}
