/*
 * Row predicate for the loaded branch of handleStationLoadingStatus when stations exist. It
 * matches rows with item id 1 or 2, so old station rows and the id-2 row give way to the fresh
 * station list.
 */
package yo.host.ui.weather.current;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import yo.host.ui.weather.WeatherListItem;

final class StationItemFilter extends Lambda implements Function1 {
    public static final StationItemFilter INSTANCE = new StationItemFilter();

    public final boolean matches(@NotNull WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getItemId() == 1 || it.getItemId() == 2;
    }

    @Override
    public Object invoke(Object value) {
        return matches((WeatherListItem) value);
    }

    StationItemFilter() {
        super(1);
    }
}
