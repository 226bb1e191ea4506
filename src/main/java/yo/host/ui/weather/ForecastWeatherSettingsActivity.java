/*
 * Shows the forecast provider list, backed by ForecastWeatherSettingsViewModel. The view model
 * talks back through three channels: MessageCallback for yes/no dialogs, FinishCallback to close
 * the screen, and onTitleChange for the title. ForecastItemCallback reports list taps to
 * onItemClick. Dialog answers return as onDialogPositive or onDialogNegative, and back presses go
 * to the model first so it can consume them.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import main.core.ui.BaseActivity;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Translator;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.weather.viewmodel.ForecastWeatherSettingsViewModel;

public class ForecastWeatherSettingsActivity extends BaseActivity {

    private ForecastWeatherSettingsViewModel viewModel;
    private EventListener<String> titleObserver = title -> applyTitle(title);
    private RecyclerView listView;

    public ForecastWeatherSettingsActivity() {
        super(Host.geti().hostContext);
    }

    private void onNegativeClicked(DialogInterface dialog, int id) {
        viewModel.onDialogNegative();
    }

    /**
     * Yes calls onDialogPositive and No calls onDialogNegative through the handlers defined in
     * this class.
     */
    private void showMessageDialog(DialogData data) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(data.message);
        builder.setPositiveButton(Translator.translate("Yes"), (dialog, id) -> onConfirmYes(dialog, id));
        builder.setNegativeButton(Translator.translate("No"), (dialogInterface, i) -> onNegativeClicked(dialogInterface, i));
        builder.create().show();
    }

    private void onToolbarNavigate(View view) {
        onBackPressed();
    }

    private Unit showMessage(DialogData data) {
        showMessageDialog(data);

        return null;
    }

    private Unit finishActivity() {
        finish();
        return null;
    }

    private Unit selectLocation(Integer id) {
        viewModel.onItemClick(id);
        return null;
    }

    private void applyTitle(String title) {
        setTitle(title);
    }

    private void onConfirmYes(DialogInterface dialog, int requestCode) {
        viewModel.onDialogPositive();
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> onToolbarNavigate(view));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewModel = ViewModelProviders.of(this).get(ForecastWeatherSettingsViewModel.class);
        // The callbacks are set before onViewCreated so that the model can use them as soon as it
        // starts.
        viewModel.onShowDialog = new MessageCallback(this);
        viewModel.onFinish = new FinishCallback(this);
        viewModel.onTitleChange.add(titleObserver);
        // Passes null arguments, unlike the location screen, which passes its intent extras to the
        // same view model class.
        viewModel.onViewCreated(null);

        listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        final WeatherItemAdapter adapter = new WeatherItemAdapter();

        listView.setAdapter(adapter);
        adapter.setItems(viewModel.getItems());
        // Taps reach onLocationSelected through ForecastItemCallback, then go to
        // viewModel.onItemClick with the item id.
        adapter.onItemSelected = new ForecastItemCallback(this);
    }

    @Override
    protected void doDestroy() {
        viewModel.onTitleChange.remove(titleObserver);
    }

    @Override
    public void onBackPressed() {
        // A true result from the model consumes the press; otherwise the activity closes normally.
        if (viewModel.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public Unit onMessageChanged(DialogData data) {
        return showMessage(data);
    }

    /**
     * Target of FinishCallback, which lets the view model close this screen.
     */
    public Unit onFinishRequested() {
        return finishActivity();
    }

    public Unit onLocationSelected(Integer id) {
        return selectLocation(id);
    }
}
