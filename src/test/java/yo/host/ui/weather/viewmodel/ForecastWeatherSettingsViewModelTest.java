/*
 * Drives the forecast provider settings view model through its callbacks. Setup saves
 * openweathermap as the forecast provider, records each dialog and finish callback in calls, and
 * creates the view. The tests then click an item, press back and answer the dialog, and check the
 * list, the callbacks fired and the saved provider.
 */
package yo.host.ui.weather.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;
import yo.host.ui.weather.WeatherSettingsUtil;

@RunWith(RobolectricTestRunner.class)
public class ForecastWeatherSettingsViewModelTest {
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();
    private final ForecastWeatherSettingsViewModel viewModel = new ForecastWeatherSettingsViewModel();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void start() {
        util.loadCurrentLocation();
        util.setForecastProvider("openweathermap", true);
        viewModel.onShowDialog = data -> {
            calls.add("dialog");
            return Unit.INSTANCE;
        };
        viewModel.onFinish = () -> {
            calls.add("finish");
            return Unit.INSTANCE;
        };
        viewModel.onViewCreated(null);
    }

    /**
     * Finds the list index of the provider with that title, so the tests never depend on the list
     * order; when no item matches, it throws an AssertionError that names the title.
     */
    private int position(String title) {
        for (int i = 0; i < viewModel.getItems().getValue().size(); i++) {
            if (((yo.host.ui.weather.ProviderItemData) viewModel.getItems().getValue().get(i)).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void listsForecastProvidersOnlyWithTheSavedOneSelected() {
        assertEquals(4, viewModel.getItems().getValue().size()); // Default, Foreca, Yr, OpenWeatherMap; no METAR
        assertTrue(viewModel.getItems().getValue().get(position("OpenWeatherMap")).isSelected());
    }

    @Test
    public void backWithoutANewPickIsNotConsumed() {
        // Picking the provider that is already saved counts as no change, so back is not consumed
        // and neither callback fires.
        viewModel.onItemClick(position("OpenWeatherMap"));
        assertFalse(viewModel.handleBackPressed());
        assertEquals(List.of(), calls);
    }

    @Test
    public void declinedPickIsNotSaved() {
        viewModel.onItemClick(position("Foreca"));
        assertTrue(viewModel.handleBackPressed());
        // Declining still finishes the screen after the dialog, but it leaves the saved provider
        // as it was.
        viewModel.onDialogNegative();

        assertEquals(List.of("dialog", "finish"), calls);
        assertEquals("openweathermap", util.getProviderId("forecast"));
    }

    @Test
    public void defaultIsSavedAsNoProvider() {
        viewModel.onItemClick(position("Default"));
        viewModel.handleBackPressed();
        viewModel.onDialogPositive();

        // The Default entry is saved as no forecast provider, and getProviderId reports that as
        // null.
        assertNull(util.getProviderId("forecast"));
    }
}
