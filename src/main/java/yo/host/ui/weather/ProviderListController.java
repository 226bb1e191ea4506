/*
 * Builds the provider rows once in the constructor, the "Default" row first, then the manager's
 * order, and exposes that same list. Listeners on onItemChanged must be added before load, which
 * marks and reports the preselected row; dispose removes every listener.
 */
package yo.host.ui.weather;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Translator;
import weather.mp.lib.model.provider.WeatherProviderManager;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The provider rows of the current weather screen: "Default" (id "") and the providers that serve
 * "current". load() selects the preselected one ("" for the default, null for none).
 */
public final class ProviderListController {
    public final Signal<ProviderItemData> onItemChanged = new Signal<>();
    private final String preselectedProviderId;
    private final List<ProviderItemData> items = new ArrayList<>();

    public ProviderListController(LocationInfo locationInfo, String preselectedProviderId) {
        this.preselectedProviderId = preselectedProviderId;
        items.add(new ProviderItemData(0, "", Translator.translate("Default")));
        // Only providers whose "current" column is true get a row.
        for (String id : WeatherProviderManager.getProviderIds("current")) {
            items.add(new ProviderItemData(0, id, WeatherProviderManager.getProviderName(id)));
        }
    }

    public List<ProviderItemData> getItems() {
        return items;
    }

    public void load() {
        for (ProviderItemData item : items) {
            // A null preselected id matches nothing; load never clears rows selected earlier, and
            // calling it again reports the row again.
            if (item.getId().equals(preselectedProviderId)) {
                item.setSelected(true);
                onItemChanged.dispatch(item);
            }
        }
    }

    public void dispose() {
        onItemChanged.removeAll();
    }
}
