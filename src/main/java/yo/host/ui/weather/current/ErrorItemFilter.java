/*
 * Row predicate for the error branch of handleStationLoadingStatus. It matches the id-2 row and
 * the station header tagged s, which are removed before the known stations and closing rows are
 * added again.
 */
package yo.host.ui.weather.current;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

import yo.host.ui.weather.WeatherListItem;

final class ErrorItemFilter extends Lambda implements Function1 {
    public static final ErrorItemFilter INSTANCE = new ErrorItemFilter();

    public final boolean matches(@NotNull WeatherListItem it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getItemId() == 2 || Intrinsics.areEqual(it.getTag(), "s");
    }

    @Override
    public Object invoke(Object value) {
        return matches((WeatherListItem) value);
    }

    ErrorItemFilter() {
        super(1);
    }
}
