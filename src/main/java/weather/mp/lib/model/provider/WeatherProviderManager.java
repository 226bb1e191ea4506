/*
 * Answers provider questions from one fixed table: getProviderIds filters it through
 * getProviderLabel, names come from find, and a static map holds the app-wide choice per request.
 * getDefaultProviderId is what callers fall back to when a location has no provider of its own.
 */
package weather.mp.lib.model.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's weather providers, what each serves per request ("current", "forecast"), the default
 * per request, and the provider the user selected app-wide per request (null: the default).
 */
public final class WeatherProviderManager {
    /** Provider id, name, and whether it serves "current" and "forecast". */
    private static final Object[][] PROVIDERS = {
            {"foreca", "Foreca", true, true},
            {"foreca-nowcasting", "Foreca Nowcasting", true, false},
            {"yrno", "Yr", true, true},
            {"openweathermap", "OpenWeatherMap", true, true},
            {"metar", "METAR", true, false},
    };
    /**
     * Keyed by request string; a null id stored here reads the same as no selection.
     */
    private static final HashMap<String, String> selectedIds = new HashMap<>();

    private WeatherProviderManager() {
    }

    private static Object[] find(String id) {
        for (Object[] provider : PROVIDERS) {
            // A null id matches no row.
            if (provider[0].equals(id)) {
                return provider;
            }
        }
        return null;
    }

    /** The providers that serve the request, in the app's order. */
    public static List<String> getProviderIds(String request) {
        List<String> ids = new ArrayList<>();
        for (Object[] provider : PROVIDERS) {
            // For "forecast" the two rows marked false in the last column are left out, so that
            // list has three ids.
            if (getProviderLabel(request, (String) provider[0]) != null) {
                ids.add((String) provider[0]);
            }
        }
        return ids;
    }

    public static String getProviderName(String id) {
        Object[] provider = find(id);
        return provider != null ? (String) provider[1] : null;
    }

    /** The provider's name where it serves the request, otherwise null. */
    public static String getProviderLabel(String request, String id) {
        Object[] provider = find(id);
        // Any request other than "current" reads the forecast column (index 3); an unknown id also
        // gives null.
        if (provider == null || !(boolean) provider["current".equals(request) ? 2 : 3]) {
            return null;
        }
        return (String) provider[1];
    }

    /** What a location without its own provider uses: the app-wide selection, else Yr. */
    public static String getDefaultProviderId(String request) {
        String id = selectedIds.get(request);
        // Never null, so callers can call equals on the result.
        return id != null ? id : "yrno";
    }

    public static String getProviderId(String request) {
        return selectedIds.get(request);
    }

    public static void setProviderId(String request, String id) {
        selectedIds.put(request, id);
    }
}
