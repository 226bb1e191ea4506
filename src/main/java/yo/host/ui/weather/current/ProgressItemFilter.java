/*
 * Row predicate for the PROGRESS branch of handleStationLoadingStatus. It matches station rows
 * with item id 1, rows with ids 4 and 6, and the header tagged s, clearing the station section
 * before the id-2 row is appended.
 */
package yo.host.ui.weather.current;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import yo.host.ui.weather.WeatherListItem;

final class ProgressItemFilter extends Lambda implements Function1 {
    public static final ProgressItemFilter INSTANCE = new ProgressItemFilter();

    public final boolean matches(@NotNull WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getItemId() == 6 || it.getItemId() == 4 || it.getItemId() == 1 ||
                Intrinsics.areEqual(it.getTag(), "s");
    }

    @Override
    public Object invoke(Object value) {
        return matches((WeatherListItem) value);
    }

    ProgressItemFilter() {
        super(1);
    }
}
