/*
 * Shows a list for choosing the forecast location, driven by ForecastWeatherSettingsViewModel.
 * doCreate passes the launching intent's extras to the view model, then fills a vertical
 * RecyclerView with the model's items. Taps come back through LocationItemCallback to
 * onLocationSelected and on to onItemClick. The title follows the model's onTitleChange event, and
 * back presses are offered to the model before the default handling.
 */
package yo.host.ui.weather;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import main.core.ui.BaseActivity;

import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.viewmodel.ForecastWeatherSettingsViewModel;

public class ForecastWeatherLocationSettingsActivity extends BaseActivity {

    private ForecastWeatherSettingsViewModel viewModel;
    private EventListener<String> titleObserver = title -> applyTitle(title);
    private RecyclerView listView;

    public ForecastWeatherLocationSettingsActivity() {
        super(Host.geti().hostContext);
    }

    private void onToolbarNavigate(View view) {
        onBackPressed();
    }

    private Unit selectLocation(Integer id) {
        viewModel.onItemClick(id);
        return null;
    }

    private void applyTitle(String title) {
        setTitle(title);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_location_settings_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> onToolbarNavigate(view));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewModel = ViewModelProviders.of(this).get(ForecastWeatherSettingsViewModel.class);
        viewModel.onTitleChange.add(titleObserver);
        // The extras are the arguments that WeatherSettingsActivity set when it opened this
        // screen; they are handed over before the items are read below.
        viewModel.onViewCreated(getIntent().getExtras());

        listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        final WeatherItemAdapter adapter = new WeatherItemAdapter();

        listView.setAdapter(adapter);
        adapter.setItems(viewModel.getItems());
        adapter.onItemSelected = new LocationItemCallback(this);
    }

    @Override
    protected void doDestroy() {
        viewModel.onTitleChange.remove(titleObserver);
    }

    @Override
    public void onBackPressed() {
        // A true result from handleBackPressed consumes the press and keeps the activity open. The
        // toolbar arrow goes through this path as well.
        if (viewModel.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public Unit onLocationSelected(Integer id) {
        return selectLocation(id);
    }
}
