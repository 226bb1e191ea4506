/*
 * Runs the current weather picker against a local station server whose URL is stored in the
 * settings preferences before each test, so the station rows come from that server. Because the
 * rows arrive asynchronously, open and waitFor keep sleeping, idling the main looper and
 * re-reading the view model's item list until the last item's id is no longer 2. Taps go through
 * the adapter's onItemSelected callback, and dialogs are answered through the latest shadow
 * AlertDialog. Both provider ids in WeatherProviderManager are cleared before and after each test
 * so that no choice carries over.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import weather.mp.lib.model.provider.WeatherProviderManager;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.current.CurrentWeatherSettingsViewModel;
import yo.host.ui.weather.map.StationMap;
import yo.stub.StationServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentWeatherSettingsActivityTest {
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();
    private StationServer server;
    private CurrentWeatherSettingsActivity activity;
    private List<WeatherListItem> items;

    @Before
    public void start() throws Exception {
        server = new StationServer(0);
        Host.geti().hostContext.getSharedPreferences("settings", 0).edit()
                .putString(StationListController.SETTING_SERVER_URL, server.getUrl()).commit();
        // The ids held by WeatherProviderManager are cleared directly here and again in stop().
        WeatherProviderManager.setProviderId("current", null);
        WeatherProviderManager.setProviderId("forecast", null);
        util.loadCurrentLocation();
        util.resetProvider("current");
        util.applyChanges();
    }

    @After
    public void stop() {
        server.stop();
        WeatherProviderManager.setProviderId("current", null);
        WeatherProviderManager.setProviderId("forecast", null);
    }

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class).setup().get();
        // Reads the list once so that last() has something to look at on the first check of the
        // wait condition.
        items = ViewModelProviders.of(activity).get(CurrentWeatherSettingsViewModel.class).getItems().getValue();
        waitFor(() -> last().getItemId() != 2);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms. The list is re-read each round, since the view model
        // may publish a new list rather than change this one. The final assert fails the test if
        // the condition never became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            items = ViewModelProviders.of(activity).get(CurrentWeatherSettingsViewModel.class).getItems().getValue();
        }
        assertTrue(condition.getAsBoolean());
    }

    private WeatherListItem last() {
        return items.get(items.size() - 1);
    }

    /**
     * Returns the first provider row whose title matches exactly, and otherwise throws an
     * AssertionError carrying the title.
     */
    private int position(String title) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ProviderItemData && ((ProviderItemData) items.get(i)).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Calls the adapter's selection callback directly instead of clicking a row view, then idles
     * so that any dialog or list update appears.
     */
    private void tap(String title) {
        RecyclerView list = activity.findViewById(R.id.list);
        ((WeatherItemAdapter) list.getAdapter()).onItemSelected.invoke(position(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksAProviderOrANearbyStationForTheLocation() throws Exception {
        open();
        assertEquals("Current weather", activity.getTitle().toString());
        assertTrue(items.get(position("Default")).isSelected());
        // Blindern directly before Bygdoy Marina checks that the stations are ordered by distance.
        assertEquals(position("Blindern") + 1, position("Bygdoy Marina")); // nearest first
        assertEquals(6, last().getItemId());

        tap("Foreca");
        // Leaving after picking Foreca raises the question about forecasts, and accepting it sets
        // both ids to foreca.
        activity.onBackPressed();
        assertEquals("Receive Weather Forecast from \"Foreca\" as well?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("foreca", WeatherProviderManager.getProviderId("current"));
        assertEquals("foreca", WeatherProviderManager.getProviderId("forecast"));

        // Reopening builds a new activity, so the list is loaded from the server again.
        open();
        tap("Blindern");
        assertTrue(items.get(position("Blindern")).isSelected());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Changes are applied before the summary is read through util.
        util.applyChanges();
        assertEquals("Weather station: NO Blindern", util.getCurrentSummary().toString());
    }

    @Test
    public void premiumStationIsRefusedAndPrivateOneAsksFirst() throws Exception {
        open();
        tap("Bygdoy Marina");
        assertEquals("This weather station is available in the full version.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A premium station stays unselected after the refusal message.
        assertFalse(items.get(position("Bygdoy Marina")).isSelected());

        tap("Fornebu");
        // A private station is not selected until its question is confirmed.
        assertFalse(items.get(position("Fornebu")).isSelected());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("Do you really want to receive the weather from \"Home station Fornebu\"?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(items.get(position("Fornebu")).isSelected());
    }

    @Test
    public void providerPickedAfterAStationAsksBeforeTheStationGoes() throws Exception {
        open();
        tap("Blindern");
        tap("Yr");
        activity.onBackPressed();
        // Picking a provider after a station asks, naming the location, before the station is
        // dropped.
        assertEquals("Do you want to use \"Yr\" for \"Oslo\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        util.applyChanges();
        assertNull(util.getLocationInfo().getStation());
        assertEquals("Yr", util.getCurrentSummary().toString());
    }

    @Test
    public void mapRefusesAPremiumStationAndReturnsAFreeOne() throws Exception {
        // The coordinates and location id are packed by StationMap's own argument builder. Because
        // the list fills asynchronously, the loop below waits for its first rows, for up to 500
        // rounds of 10 ms.
        Intent intent = new Intent().putExtras(StationMap.Companion.createArguments(40.7369, -74.0275, "oslo"));
        StationMap map = Robolectric.buildActivity(StationMap.class, intent).setup().get();
        RecyclerView list = map.findViewById(R.id.list);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WeatherItemAdapter adapter = (WeatherItemAdapter) list.getAdapter();
        adapter.onItemSelected.invoke(0); // Hoboken Pier, premium
        assertEquals("This weather station is available in the full version.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(map.isFinishing());
        // Row 1 is free, so selecting it finishes the map and returns its id in the station_id
        // extra.
        adapter.onItemSelected.invoke(1);
        assertTrue(map.isFinishing());
        assertEquals("s10", shadowOf(map).getResultIntent().getStringExtra("station_id"));
    }

    @Test
    public void stationPickedOnTheMapWhileTheListReloadsIsKept() throws Exception {
        open();
        // The station rows are gone until the reload ends.
        ViewModelProviders.of(activity).get(CurrentWeatherSettingsViewModel.class).reloadStations();
        // Request code 11 with RESULT_OK delivers the map's choice s1 while the station rows are
        // missing, and the choice must still end up applied as Blindern.
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("station_id", "s1"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        util.applyChanges();
        assertEquals("Weather station: NO Blindern", util.getCurrentSummary().toString());
    }

    @Test
    public void stoppedServerEndsTheListInItsErrorRow() throws Exception {
        server.stop();
        open();
        // With the server stopped, the list ends in the item with id 4 and no station is stored.
        assertEquals(4, last().getItemId());
        assertNull(util.getLocationInfo().getStation());
    }
}
