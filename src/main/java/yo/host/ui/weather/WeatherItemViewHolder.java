/*
 * Base holder for the weather lists; subclasses fill a row in bindItem. Companion.createHolder
 * gives a concrete holder without subclassing. It checks both arguments for null and returns a
 * BoundItemHolder that forwards each bind to the given onBind function together with the row view.
 */
package yo.host.ui.weather;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public abstract class WeatherItemViewHolder extends RecyclerView.ViewHolder {
    public static final Companion Companion = new Companion();

    public WeatherItemViewHolder(final View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "itemView");
    }

    public abstract void bindItem(int position, WeatherListItem item);

    public static final class Companion {
        private Companion() {
        }

        public final WeatherItemViewHolder createHolder(final View view,
                                           final Function3<? super Integer, ? super WeatherListItem, ? super View, Unit> onBind) {
            Intrinsics.checkNotNullParameter(view, "itemView");
            Intrinsics.checkNotNullParameter(onBind, "onBind");

            return new BoundItemHolder(onBind, view, view);
        }
    }
}
