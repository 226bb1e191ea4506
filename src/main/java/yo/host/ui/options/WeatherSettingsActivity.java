/*
 * Drives the weather settings screen from WeatherSettingsViewModel. doCreate inflates the layout
 * and subscribes listeners to the view model's change events, so the provider rows, three switches
 * and the report button are rebound whenever the model reports new state. It also installs
 * callback objects through which the model asks for yes/no dialogs. User actions such as switch
 * presses, row clicks and dialog answers go back to the view model, which emits navigation
 * requests that open one of three sub-screens for a result, and each result's request code is
 * forwarded back to the model. doDestroy removes every subscription made in doCreate before
 * calling onViewDestroyed.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import rs.lib.mp.Logger;
import kit.android.ui.view.util.ViewUtil;

import kotlin.Unit;

import main.core.ui.BaseActivity;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Translator;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.common.model.ActivityRequest;
import yo.host.ui.landscape.common.model.ControlItem;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.options.viewmodel.PropertyItem;
import yo.host.ui.options.viewmodel.WeatherSettingsViewModel;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;

public class WeatherSettingsActivity extends BaseActivity {

    /**
     * One listener instance serves the current, forecast and location provider events. Holding it
     * in a field lets doDestroy remove the same reference that doCreate added.
     */
    private final EventListener<PropertyItem> propertyObserver = item -> bindProperty(item);
    private final EventListener<ActivityRequest> navigationObserver = request -> onNavigationRequested(request);
    /**
     * Request code of a result that arrived before doCreate, or -1 when none is waiting. doCreate
     * replays it once the view model exists.
     */
    private int pendingRequestCode = -1;
    /**
     * Becomes true at the start of doCreate. onActivityResult uses it to choose between forwarding
     * a result now and storing it in pendingRequestCode.
     */
    private boolean isReady = false;
    private WeatherSettingsViewModel viewModel;
    private EventListener<ControlItem> reportButtonObserver = item -> bindReportButton(item);
    /**
     * Shared by the water temperature, UV index and rain chance events, which all bind through
     * bindSwitch and are told apart by item id.
     */
    private final EventListener<ControlItem> switchObserver = item -> bindSwitch(item);

    public WeatherSettingsActivity() {
        super(Host.geti().hostContext);
    }

    /**
     * No button of the current-weather dialog. This handler and the cancel handler below both
     * report a decline, so dismissing with back counts the same as No.
     */
    private void onUpdateDeclined(DialogInterface dialogInterface, int i) {
        viewModel.onCurrentMessageDeclined();
    }

    private void onUpdateCancelled(DialogInterface dialogInterface) {
        viewModel.onCurrentMessageDeclined();
    }

    /**
     * Forecast dialog counterparts of the two handlers above: No and cancel both call
     * onForecastMessageDeclined.
     */
    private void onResetDeclined(DialogInterface dialogInterface, int i) {
        viewModel.onForecastMessageDeclined();
    }

    private void onResetCancelled(DialogInterface dialogInterface) {
        viewModel.onForecastMessageDeclined();
    }

    private void onSecondConfirmed(DialogInterface dialogInterface, int i) {
        viewModel.onForecastMessageAccepted();
    }

    private void onSwitchToggled(final ControlItem item, CompoundButton button, boolean isChecked) {
        // isPressed is true only while the user is touching the switch, so checked-state changes
        // made from code are not reported to the view model.
        if (!button.isPressed()) {
            return;
        }
        viewModel.onSwitchChange(isChecked, item);
    }

    /**
     * Rows are identified to the view model by PropertyItem.id, the same id that viewIdFor maps to
     * a layout view.
     */
    private void onPropertyClicked(PropertyItem item, View view) {
        viewModel.onPropertyClick(item.id);
    }

    /**
     * The report button does not go through the view model; it closes the screen with result code
     * 1.
     */
    private void onReportClicked(final View view) {
        finishWithResult();
    }

    /**
     * Maps view-model item ids to layout views: 0, 1 and 5 are provider rows and 2 to 4 are
     * switches, so id 3 yields show_uv_index, for example. Any other id throws
     * IllegalArgumentException, so a new item id needs a case here.
     */
    private int viewIdFor(int id) {
        switch (id) {
            case 0:
                return R.id.current_provider_property;
            case 1:
                return R.id.forecast_provider_property;
            case 5:
                return R.id.location_provider_property;
            case 4:
                return R.id.show_rain_chance;
            case 3:
                return R.id.show_uv_index;
            case 2:
                return R.id.show_water_temperature;
            default:
                throw new IllegalArgumentException("Unknown id " + id);
        }
    }

    /**
     * Request codes 1, 2 and 3 open the current provider, forecast provider and forecast location
     * screens. The same code is passed to startActivityForResult, so onActivityResult can hand it
     * back to the view model to tell which screen returned.
     */
    private void onNavigationRequested(ActivityRequest request) {
        Intent activityIntent = null;
        switch (request.requestCode) {
            case 1:
                activityIntent = new Intent(this, CurrentWeatherSettingsActivity.class);
                break;
            case 2:
                activityIntent = new Intent(this, ForecastWeatherSettingsActivity.class);
                break;
            case 3:
                activityIntent = new Intent(this, ForecastWeatherLocationSettingsActivity.class);
                break;
        }
        // Arguments from the view model travel as intent extras; the forecast location screen
        // reads them back with getIntent().getExtras().
        if (request.args != null) activityIntent.putExtras(request.args);
        startActivityForResult(activityIntent, request.requestCode);
    }

    private void finishWithResult() {
        setResult(1);
        finish();
    }

    /**
     * Asks about the current-weather message: Yes calls onCurrentMessageAccepted, while No or
     * cancelling calls onCurrentMessageDeclined.
     */
    private void showConfirmDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(Translator.translate("Yes"), (dialogInterface, i) -> onConfirmYes(dialogInterface, i));
        builder.setNegativeButton(Translator.translate("No"), (dialogInterface, i) -> onUpdateDeclined(dialogInterface, i));
        builder.setOnCancelListener(dialogInterface -> onUpdateCancelled(dialogInterface));
        builder.create().show();
    }

    /**
     * Same pattern for the forecast message, but the cancel listener is set on the built dialog
     * rather than on the builder. Either way, a back press reports onForecastMessageDeclined.
     */
    private void showResetDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(Translator.translate("Yes"), (dialogInterface, i) -> onSecondConfirmed(dialogInterface, i));
        builder.setNegativeButton(Translator.translate("No"), (dialogInterface, i) -> onResetDeclined(dialogInterface, i));
        final AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(dialogInterface -> onResetCancelled(dialogInterface));
        dialog.show();
    }

    /**
     * The listener is detached before setChecked so that rebinding does not fire onSwitchToggled.
     * It is then reattached capturing the newest item, which is what onSwitchChange receives.
     */
    private void bindSwitch(ControlItem item) {
        final YoSwitch toggle = findViewById(viewIdFor(item.id));
        toggle.setOnCheckedChangeListener(null);
        toggle.setText(item.title);
        toggle.setEnabled(item.isEnabled);
        toggle.setChecked(item.isChecked);
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchToggled(item, buttonView, isChecked));
    }

    /**
     * Updates one provider row in place. The summary is capped at three lines, and the row is
     * hidden when item.isVisible is false. The click listener is replaced on every bind so that it
     * carries the latest item.
     */
    private void bindProperty(PropertyItem item) {
        Logger.debug("WeatherSettingsActivity", "updateProperty: %d", item.id);
        final PropertyView view = findViewById(viewIdFor(item.id));
        view.setTitle(item.title);
        view.setSummary(item.summary);
        view.getSummary().setMaxLines(3);
        ViewUtil.setVisible(view, item.isVisible);
        view.setOnClickListener(v -> onPropertyClicked(item, v));
    }

    /**
     * Title, enabled state and visibility come from the view model's item; clicks finish the
     * screen through onReportClicked.
     */
    private void bindReportButton(final ControlItem item) {
        final Button button = findViewById(R.id.report_weather_button);
        button.setText(item.title);
        button.setEnabled(item.isEnabled);
        ViewUtil.setVisible(button, item.isVisible);
        button.setOnClickListener(v -> onReportClicked(v));
    }

    /**
     * Only the request code reaches the view model; the result code and data are not passed on.
     */
    private void handleActivityResult(int requestCode) {
        viewModel.onActivityResult(requestCode);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // Set before the view model is created; the pendingRequestCode replay at the end of this
        // method covers results that came in earlier.
        isReady = true;
        setContentView(R.layout.weather_settings_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onToolbarNavigate(v));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Translator.translate("Weather"));

        // ViewModelProviders returns the same view model across configuration changes of this
        // activity, so its state outlives a recreated activity.
        viewModel = ViewModelProviders.of(this).get(WeatherSettingsViewModel.class);
        // Subscriptions and callbacks are installed before onViewCreated, so anything the view
        // model emits while starting up reaches the views.
        viewModel.onCurrentProviderChange.add(propertyObserver);
        viewModel.onForecastProviderChange.add(propertyObserver);
        viewModel.onOpenActivity.add(navigationObserver);
        viewModel.onReportWeatherButtonChange.add(reportButtonObserver);
        viewModel.onWaterTemperatureChange.add(switchObserver);
        viewModel.onUvIndexChange.add(switchObserver);
        viewModel.onRainChanceChange.add(switchObserver);
        viewModel.onLocationProviderChange.add(propertyObserver);

        // These are single function fields rather than events: the view model holds one dialog
        // callback of each kind, and each doCreate replaces them.
        viewModel.onShowForecastMessage = new ForecastMessageCallback(this);
        viewModel.onShowCurrentMessage = new CurrentMessageCallback(this);

        viewModel.onViewCreated();

        // Replays a result that onActivityResult stored before the view model existed.
        if (pendingRequestCode != -1) {
            handleActivityResult(pendingRequestCode);
        }
    }

    /**
     * The toolbar up arrow behaves like the system back button, including any back handling of the
     * base class.
     */
    private void onToolbarNavigate(View view) {
        onBackPressed();
    }

    /**
     * Both show methods return null where Unit is declared, which matches the Kotlin function
     * types that the callback classes implement.
     */
    private Unit showForecastMessage(DialogData data) {
        showResetDialog(data.message);
        return null;
    }

    private Unit showCurrentMessage(DialogData data) {
        showConfirmDialog(data.message);
        return null;
    }

    /**
     * Yes button of the current-weather dialog.
     */
    private void onConfirmYes(DialogInterface dialog, int request) {
        viewModel.onCurrentMessageAccepted();
    }

    /**
     * Removes exactly the listener references added in doCreate, then notifies the view model, and
     * only then runs the base class teardown.
     */
    @Override
    protected void doDestroy() {
        viewModel.onCurrentProviderChange.remove(propertyObserver);
        viewModel.onForecastProviderChange.remove(propertyObserver);
        viewModel.onLocationProviderChange.remove(propertyObserver);
        viewModel.onWaterTemperatureChange.remove(switchObserver);
        viewModel.onUvIndexChange.remove(switchObserver);
        viewModel.onRainChanceChange.remove(switchObserver);

        viewModel.onOpenActivity.remove(navigationObserver);
        viewModel.onReportWeatherButtonChange.remove(reportButtonObserver);

        viewModel.onViewDestroyed();
        super.doDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!this.isReady()) {
            return;
        }

        // A result arriving before doCreate is replayed there
        if (!isReady) {
            pendingRequestCode = requestCode;
            return;
        }

        // Normal path: forwarded to the view model, with the request code identifying which
        // sub-screen returned.
        handleActivityResult(requestCode);
    }

    /**
     * Entry points for ForecastMessageCallback and CurrentMessageCallback; each opens the matching
     * dialog with the message text.
     */
    public Unit onForecastMessage(DialogData data) {
        showForecastMessage(data);
        return null;
    }

    public Unit onCurrentMessage(DialogData data) {
        showCurrentMessage(data);
        return null;
    }

}
