/*
 * RecyclerView holder that does no binding of its own. bindItem rejects a null item and passes the
 * position, the item and the stored view to the onBind function given at construction.
 * WeatherItemViewHolder.Companion.createHolder builds it with the same view as both view and
 * itemView.
 */
package yo.host.ui.weather;

import android.view.View;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class BoundItemHolder extends WeatherItemViewHolder {
    final View view;

    final Function3 onBind;

    BoundItemHolder(final Function3 onBind,
                           final View view,
                           final View itemView) {
        super(itemView);
        this.onBind = onBind;
        this.view = view;
    }

    @Override
    public void bindItem(final int position,
                         final WeatherListItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        this.onBind.invoke(position, item, view);
    }
}
