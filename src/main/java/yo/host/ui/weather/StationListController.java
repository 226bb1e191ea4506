/*
 * Fetches nearby stations over HTTP on a RunnableTask and keeps the last good list. load builds
 * the URL from the stored coordinates, reports PROGRESS, and on finish either stores the parsed
 * stations, reports DONE and marks the location's station, or reports ERROR. Callbacks are plain
 * fields set by the setters and cleared by dispose; each may be null.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.RsError;
import rs.lib.mp.task.RunnableTask;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.common.model.StationLoadingStatus;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.StationInfo;

/**
 * Loads the weather stations near a location from the weather server, whose base URL is the
 * "station_server_url" setting. Loading reports PROGRESS, then DONE with the stations (the
 * location's own station selected) or ERROR.
 */
public final class StationListController {
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_LOCATION_ID = "location_id";
    public static final String EXTRA_IS_STALE = "is_stale";
    public static final String SETTING_SERVER_URL = "station_server_url";

    private final double latitude;
    private final double longitude;
    private final String locationId;
    private List<StationItem> stations;
    private RunnableTask task;
    private Function1<StationLoadingStatus, Unit> onLoadingStatusChange;
    private Function1<ProviderItemData, Unit> onItemChange;
    private Function0<Unit> onListChange;

    public StationListController(Bundle args) {
        // Missing numbers read as 0.0 and a missing location id as null, which leaves every
        // station unselected.
        latitude = args.getDouble(EXTRA_LATITUDE);
        longitude = args.getDouble(EXTRA_LONGITUDE);
        locationId = args.getString(EXTRA_LOCATION_ID);
    }

    /** Null until the first load ends. */
    public Collection<StationItem> getStations() {
        return stations;
    }

    public void load() {
        // A new load cancels the running one, whose finish callback then changes nothing.
        if (task != null) {
            task.cancel();
        }
        Context context = Host.geti().hostContext;
        // The base comes from the "settings" preferences, else the app resource, and
        // "stations?..." is appended as is, so the base must end with a slash; latitude 60.5 and
        // longitude 24.9 give stations?lat=60.5&lon=24.9.
        String url = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString(SETTING_SERVER_URL, context.getString(R.string.station_server_url))
                + "stations?lat=" + latitude + "&lon=" + longitude;
        List<StationItem> loaded = new ArrayList<>();
        RunnableTask task = new RunnableTask() {
            @Override
            public void doRun() {
                try {
                    loaded.addAll(fetch(url));
                } catch (Exception e) {
                    // Any failure, from the network, a non-200 status or a missing JSON field,
                    // ends the task with an error; loaded stays empty.
                    errorFinish(new RsError("error", "Station search failed: " + e));
                }
            }
        };
        task.onFinishCallback = event -> {
            // The local task is checked, not the field, so a superseded load stays silent.
            if (task.isCancelled()) {
                return;
            }
            if (task.getError() != null) {
                // An empty list is set only if no load has succeeded yet, so getStations is
                // non-null after any finished load and a failed reload keeps the old stations.
                if (stations == null) {
                    stations = new ArrayList<>();
                }
                setStatus(StationLoadingStatus.ERROR);
                return;
            }
            stations = loaded;
            // DONE is reported before the selection, so listeners see DONE before onItemChange.
            setStatus(StationLoadingStatus.DONE);
            selectLocationStation();
        };
        this.task = task;
        setStatus(StationLoadingStatus.PROGRESS);
        task.start();
    }

    private static List<StationItem> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails the load with the code in the message.
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            JSONArray array = new JSONArray(body.toString("UTF-8"));
            List<StationItem> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // country may be absent or JSON null and becomes null; name, providerName,
                // private, id, provider and premium are required, and one missing field fails the
                // whole list.
                StationInfo info = new StationInfo(o.getString("name"), o.isNull("country") ? null : o.getString("country"),
                        o.getString("providerName"), o.getBoolean("private"));
                result.add(new StationItem(o.getString("id"), o.getString("provider"), info, o.getBoolean("premium")));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /** Marks the station the location already uses, if it is among those found. */
    private void selectLocationStation() {
        LocationInfo info = locationId != null ? LocationInfoCollection.get(locationId) : null;
        // With no location id, an unknown location or no station, station is null and no row
        // matches.
        StationInfo station = info != null ? info.getStation() : null;
        for (StationItem item : stations) {
            // Every row whose StationInfo equals the location's is selected and reported.
            if (item.getStationInfo().equals(station)) {
                item.setSelected(true);
                if (onItemChange != null) {
                    onItemChange.invoke(item);
                }
            }
        }
    }

    private void setStatus(StationLoadingStatus status) {
        if (onLoadingStatusChange != null) {
            onLoadingStatusChange.invoke(status);
        }
    }

    public void removeStation(StationItem item) {
        // Callable only after a load has ended, as stations is null before.
        stations.remove(item);
        if (onListChange != null) {
            onListChange.invoke();
        }
    }

    public void setOnLoadingStatusChange(Function1<StationLoadingStatus, Unit> callback) {
        onLoadingStatusChange = callback;
    }

    public void setOnItemChange(Function1<ProviderItemData, Unit> callback) {
        onItemChange = callback;
    }

    public void setOnListChange(Function0<Unit> callback) {
        onListChange = callback;
    }

    public void dispose() {
        // Cancelling makes the pending finish callback return early, and clearing the callbacks
        // stops any later report.
        if (task != null) {
            task.cancel();
        }
        onLoadingStatusChange = null;
        onItemChange = null;
        onListChange = null;
    }
}
