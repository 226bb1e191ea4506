/*
 * Row predicate for the branch of handleStationLoadingStatus where the loaded station list is
 * empty. It matches rows with item id 1 or 2, which are removed before an id-6 row is appended.
 */
package yo.host.ui.weather.current;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import yo.host.ui.weather.WeatherListItem;

final class EmptyItemFilter extends Lambda implements Function1 {
    public static final EmptyItemFilter INSTANCE = new EmptyItemFilter();

    public final boolean matches(@NotNull WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getItemId() == 1 || it.getItemId() == 2;
    }

    @Override
    public Object invoke(Object value) {
        return matches((WeatherListItem) value);
    }

    EmptyItemFilter() {
        super(1);
    }
}
