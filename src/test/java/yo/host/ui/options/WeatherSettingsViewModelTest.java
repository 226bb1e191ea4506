/*
 * Tests the settings view model without an activity. A property click, a provider change written
 * through WeatherSettingsUtil and onActivityResult replay a round trip to a picker screen. The two
 * message callbacks record what the view model would ask the user. The tests check that only a
 * provider offering the other kind of weather triggers a question, and what declining or accepting
 * it leaves stored.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import yo.host.ui.landscape.common.model.DialogData;
import yo.host.ui.options.viewmodel.WeatherSettingsViewModel;
import yo.host.ui.weather.WeatherSettingsUtil;
import yo.lib.mp.model.location.StationInfo;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsViewModelTest {
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();
    private final WeatherSettingsViewModel viewModel = new WeatherSettingsViewModel();
    private final List<String> messages = new ArrayList<>();

    @Before
    public void start() {
        util.loadCurrentLocation();
        util.resetProvider("current");
        util.resetProvider("forecast");
        util.applyChanges();
        // Both callbacks are set before onViewCreated runs; each one records its kind and the
        // message text.
        viewModel.onShowCurrentMessage = data -> record("current", data);
        viewModel.onShowForecastMessage = data -> record("forecast", data);
        viewModel.onViewCreated();
    }

    /**
     * Returns Unit.INSTANCE because the callbacks are Kotlin function types that must return Unit.
     */
    private Unit record(String kind, DialogData data) {
        messages.add(kind + ": " + data.message);
        return Unit.INSTANCE;
    }

    @Test
    public void currentProviderWithoutForecastsAsksNothing() {
        // Index 0 opens the current provider picker and is answered with 1, while index 1 pairs
        // with 2 for the forecast picker, as the last test shows.
        viewModel.onPropertyClick(0);
        util.setCurrentProvider("metar", true, false);
        viewModel.onActivityResult(1);

        assertEquals("metar", util.getProviderId("current"));
        // No question is asked, so the list of recorded messages stays empty.
        assertEquals(List.of(), messages);
    }

    @Test
    public void declinedCurrentMessageKeepsTheForecast() {
        viewModel.onPropertyClick(0);
        util.setCurrentProvider("openweathermap", true, false);
        viewModel.onActivityResult(1);
        viewModel.onCurrentMessageDeclined();

        assertEquals(List.of("current: Do you want to use \"OpenWeatherMap\" for \"Weather forecast\"?"), messages);
        // Declining leaves the forecast provider unset, read back as null.
        assertNull(util.getProviderId("forecast"));
    }

    @Test
    public void acceptedForecastMessageSetsCurrentAndDropsTheStation() {
        util.setCurrentStation("metar", new StationInfo("Blindern", "NO", "METAR", false), true);
        viewModel.onPropertyClick(1);
        util.setForecastProvider("foreca", false);
        viewModel.onActivityResult(2);
        // Accepting copies foreca to the current provider and clears the station that was set at
        // the start.
        viewModel.onForecastMessageAccepted();

        assertEquals(List.of("forecast: Do you want to use \"Foreca\" for \"Current weather\"?"), messages);
        assertEquals("foreca", util.getProviderId("current"));
        assertNull(util.getLocationInfo().getStation());
    }
}
