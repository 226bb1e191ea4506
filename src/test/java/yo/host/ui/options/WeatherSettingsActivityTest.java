/*
 * Exercises the weather settings screen under Robolectric. It covers the summaries shown for the
 * home location, which activity each property row starts and with which request code, and the
 * dialog raised when the returned current provider can also serve forecasts. It also covers how a
 * switch and the report button store their effects. Every test starts from the reset state made in
 * clearHomeSettings. Results are fed back through ShadowActivity.receiveResult, and the main
 * looper is idled so that posted UI updates run before the assertions.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsUtil;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsActivityTest {
    /**
     * Changes written through this instance before a result is delivered are what the screen shows
     * afterwards, which the first test relies on.
     */
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();

    /**
     * Loads the current location, resets both providers and applies the change, so each test sees
     * the default Yr summaries whatever an earlier test stored.
     */
    @Before
    public void clearHomeSettings() {
        util.loadCurrentLocation();
        util.resetProvider("current");
        util.resetProvider("forecast");
        util.applyChanges();
    }

    /**
     * Takes the second child of the PropertyView with this id as the row's summary TextView; the
     * first child is its title.
     */
    private static String summary(WeatherSettingsActivity activity, int id) {
        return ((TextView) ((PropertyView) activity.findViewById(id)).getChildAt(1)).getText().toString();
    }

    @Test
    public void showsTheLocationsWeatherAndOpensEachScreen() {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        assertEquals("Yr", summary(activity, R.id.current_provider_property));
        assertEquals("Yr", summary(activity, R.id.forecast_provider_property));
        assertEquals("Oslo", summary(activity, R.id.location_provider_property));
        YoSwitch uv = activity.findViewById(R.id.show_uv_index);
        assertEquals("UV index", uv.getText().toString());
        assertTrue(uv.isChecked());

        ShadowActivity shadow = shadowOf(activity);
        // The current provider row starts its screen with request code 1 and the location row with
        // 3; both are read back in order from the shadow.
        activity.findViewById(R.id.current_provider_property).performClick();
        ShadowActivity.IntentForResult current = shadow.getNextStartedActivityForResult();
        assertEquals(CurrentWeatherSettingsActivity.class.getName(), current.intent.getComponent().getClassName());
        assertEquals(1, current.requestCode);

        activity.findViewById(R.id.location_provider_property).performClick();
        ShadowActivity.IntentForResult location = shadow.getNextStartedActivityForResult();
        assertEquals(ForecastWeatherLocationSettingsActivity.class.getName(), location.intent.getComponent().getClassName());
        assertEquals(3, location.requestCode);
        // The location is passed as the lower-case id extra, while the summary shows the display
        // name.
        assertEquals("oslo", location.intent.getStringExtra("locationId"));

        // The current screen picks a provider that gives forecasts too: the settings screen asks.
        util.setCurrentProvider("foreca", true, false);
        // The result carries code 0 and no data, yet the screen still shows the provider set
        // through util just above.
        shadow.receiveResult(current.intent, 0, null);
        // Idling runs the posted summary update and the dialog before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Foreca", summary(activity, R.id.current_provider_property));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to use \"Foreca\" for \"Weather forecast\"?", shadowOf(dialog).getMessage().toString());
        // Accepting copies the current provider to the forecast row as well.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Foreca", summary(activity, R.id.forecast_provider_property));
    }

    @Test
    public void forecastLocationPickedShowsOnReturn() {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        activity.findViewById(R.id.location_provider_property).performClick();
        ShadowActivity.IntentForResult location = shadowOf(activity).getNextStartedActivityForResult();
        // The forecast location is changed directly on the model before the result arrives, as the
        // location screen would; the summary is right without idling the looper.
        Host.geti().getModel().getLocationManager().setForecastLocationId("oslo", "new-york");
        shadowOf(activity).receiveResult(location.intent, 0, null);
        assertEquals("New York", summary(activity, R.id.location_provider_property));
    }

    @Test
    public void switchTapStoresItsOptionAndReportEndsWithResultOne() {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        YoSwitch rain = activity.findViewById(R.id.show_rain_chance);
        rain.setPressed(true);
        rain.performClick();

        assertFalse(rain.isChecked());
        // The option is read back with a default of true, so false proves it was written, not just
        // absent.
        assertFalse(activity.getSharedPreferences("options", 0).getBoolean("show_rain_chance", true));

        Button report = activity.findViewById(R.id.report_weather_button);
        assertEquals("Report weather", report.getText().toString());
        // The report button finishes the screen with result code 1.
        report.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
