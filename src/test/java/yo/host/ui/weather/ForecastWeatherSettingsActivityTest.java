/*
 * Covers the two forecast pickers. In the provider list, a choice is saved only after the dialog
 * shown on leaving is confirmed. In the forecast location list, a choice takes effect as soon as a
 * row is clicked. Each test starts with the forecast provider reset for the current location. Rows
 * are read as the RadioButton views of the RecyclerView's holders.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.app.R;
import yo.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ForecastWeatherSettingsActivityTest {
    private final WeatherSettingsUtil util = new WeatherSettingsUtil();

    @Before
    public void clearHomeSettings() {
        util.loadCurrentLocation();
        util.resetProvider("forecast");
        util.applyChanges();
    }

    /**
     * Needs the row to be laid out, because findViewHolderForAdapterPosition returns null for a
     * detached position and the cast would then throw.
     */
    private static RadioButton row(RecyclerView list, int position) {
        return (RadioButton) list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void picksAForecastProviderAndSavesItOnConfirmation() {
        ForecastWeatherSettingsActivity activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals("Weather forecast", activity.getTitle().toString());
        assertEquals("Default", row(list, 0).getText().toString());
        assertTrue(row(list, 0).isChecked());
        assertEquals("Foreca", row(list, 1).getText().toString());

        row(list, 1).performClick();
        // Idling lets posted updates run before the new selection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(list, 1).isChecked());
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to use \"Foreca\" for \"Oslo\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Reloads the location so the check reads the stored value.
        util.loadCurrentLocation();
        assertEquals("foreca", util.getProviderId("forecast"));
    }

    @Test
    public void picksTheLocationToTakeTheForecastFrom() {
        Intent intent = new Intent().putExtra("locationId", "oslo");
        ForecastWeatherLocationSettingsActivity activity = Robolectric.buildActivity(ForecastWeatherLocationSettingsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals("Forecast location", activity.getTitle().toString());
        // The Oslo location offers three rows, and the first one starts checked.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(row(list, 0).isChecked());

        row(list, 1).performClick();
        // The click has already stored london for #home, before back is pressed.
        assertEquals("london", Host.geti().getModel().getLocationManager().resolveForecastLocationId("#home"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
