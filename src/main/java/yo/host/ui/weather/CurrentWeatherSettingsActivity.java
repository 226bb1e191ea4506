/*
 * Shows the current-weather list and routes everything through CurrentWeatherSettingsViewModel:
 * the model reports item changes, questions, map requests and completion through listeners set in
 * doCreate, and the screen passes back clicks, answers, map results and back presses. The model
 * decides when the screen finishes, through its done callback.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import main.core.ui.BaseActivity;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Translator;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.common.model.ActivityRequest;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.weather.current.CurrentWeatherSettingsViewModel;
import yo.host.ui.weather.map.StationMap;

/**
 * The current weather provider and station list. Its questions come from the view model; it
 * closes when the view model is done.
 */
public class CurrentWeatherSettingsActivity extends BaseActivity {

    private CurrentWeatherSettingsViewModel viewModel;
    private final EventListener<String> titleObserver = title -> setTitle(title);
    private WeatherItemAdapter adapter;

    public CurrentWeatherSettingsActivity() {
        // Host.geti() is read at construction, so the Host must exist; App.onCreate makes it
        // before any activity.
        super(Host.geti().hostContext);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.current_weather_settings_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow goes through onBackPressed so the view model can keep the screen open.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ViewModelProviders keeps this view model across configuration changes, so doCreate on a
        // new activity sets every listener again.
        viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel.class);
        viewModel.getTitle().getOnChange().add(titleObserver);
        adapter = new WeatherItemAdapter();
        // Every listener is set before onViewCreated, so whatever it reports on start reaches this
        // screen.
        viewModel.setItemChangeListener(item -> onItemChanged(item));
        viewModel.setStationSelectedListener(item -> onItemChanged(item));
        // The forecast question gets a third "Not now" button; the private-station question has
        // only Yes and No.
        viewModel.setForecastDialogListener(data -> showDialog(data, Translator.translate("Not now")));
        viewModel.setMessageListener(message -> showSettingsMessage(message));
        viewModel.setPrivateStationDialogListener(data -> showDialog(data, null));
        viewModel.setStationUnavailableCallback(() -> showStationUnavailable());
        viewModel.setHeaderButtonListener(request -> openMap(request));
        viewModel.setDoneCallback(() -> {
            finish();
            return Unit.INSTANCE;
        });
        viewModel.onViewCreated(getIntent().getExtras());

        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        adapter.setItems(viewModel.getItems());
        adapter.onItemSelected = position -> onItemClick(position);
        adapter.onHeaderButtonClick = position -> {
            viewModel.onHeaderButtonClick();
            return Unit.INSTANCE;
        };
    }

    /** A provider row is picked at once; a station row goes through the view model's checks. */
    private Unit onItemClick(int position) {
        List<WeatherListItem> items = viewModel.getItems().getValue();
        int itemId = items.get(position).getItemId();
        // Item id 0 is a provider row: the screen marks it alone as selected, clearing every other
        // row including stations, redraws the list, then tells the view model.
        if (itemId == 0) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setSelected(i == position);
            }
            adapter.notifyDataSetChanged();
            viewModel.selectItemAt(position);
        } else if (itemId == 1) {
            // Station rows (1) are not selected here; the view model decides and reports back
            // through its listeners.
            viewModel.onItemClick(position);
        } else if (itemId == 4) {
            // Item id 4 reloads the stations; headers (3) and other rows do nothing.
            viewModel.reloadStations();
        }
        return Unit.INSTANCE;
    }

    private Unit onItemChanged(WeatherListItem item) {
        // Found by indexOf, so an item no longer in the list is ignored rather than redrawn at -1.
        int position = viewModel.getItems().getValue().indexOf(item);
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
        return Unit.INSTANCE;
    }

    /** Yes and No answer the question; a neutral label adds the third answer. */
    private Unit showDialog(DialogData data, String neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(data.message);
        builder.setPositiveButton(Translator.translate("Yes"), (dialog, which) -> answer(data.onPositive));
        builder.setNegativeButton(Translator.translate("No"), (dialog, which) -> answer(data.onNegative));
        if (neutral != null) {
            builder.setNeutralButton(neutral, (dialog, which) -> answer(data.onNeutral));
        }
        builder.create().show();
        return Unit.INSTANCE;
    }

    private void answer(kotlin.jvm.functions.Function0<Unit> action) {
        // A null answer only closes the dialog, as the dialog's buttons dismiss on click.
        if (action != null) {
            action.invoke();
        }
    }

    private Unit showSettingsMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Either answer goes to the view model, which decides what follows.
        builder.setPositiveButton(Translator.translate("Yes"), (dialog, which) -> viewModel.onSettingsConfirmed());
        builder.setNegativeButton(Translator.translate("No"), (dialog, which) -> viewModel.onSettingsDeclined());
        builder.create().show();
        return Unit.INSTANCE;
    }

    private Unit showStationUnavailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Translator.translate("This weather station is available in the full version."));
        // A null listener makes OK only dismiss.
        builder.setPositiveButton(Translator.translate("OK"), null);
        builder.create().show();
        return Unit.INSTANCE;
    }

    private Unit openMap(ActivityRequest request) {
        Intent intent = new Intent(this, StationMap.class);
        // The request's arguments become the map's extras, and its code comes back in
        // onActivityResult.
        intent.putExtras(request.args);
        startActivityForResult(intent, request.requestCode);
        return Unit.INSTANCE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and data reach the view model; resultCode is dropped, and data may
        // be null when the map was cancelled.
        viewModel.onActivityResult(requestCode, data);
    }

    /** If the view model consumes back, the screen stays open for its question. */
    @Override
    public void onBackPressed() {
        if (viewModel.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void doDestroy() {
        // Removes the title observer added in doCreate.
        viewModel.getTitle().getOnChange().remove(titleObserver);
    }
}
