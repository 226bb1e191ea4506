package yo.host.ui.weather;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import main.core.ui.BaseActivity;
import rs.lib.mp.locale.Translator;
import yo.app.R;
import yo.host.Host;

/** The current weather provider and station screen. */
public class CurrentWeatherSettingsActivity extends BaseActivity {

    public CurrentWeatherSettingsActivity() {
        super(Host.geti().hostContext);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.current_weather_settings_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Translator.translate("Current weather"));
    }
}
