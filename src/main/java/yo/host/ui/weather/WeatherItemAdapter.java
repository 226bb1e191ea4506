/*
 * Feeds a RecyclerView from an observable list of weather rows. Each row's item id doubles as its
 * view type, which picks the layout, and each holder calls back into bind to fill its view.
 * setItems subscribes to the list, so any change redraws every row. Taps leave through the two
 * callbacks, carrying the row's position.
 */
package yo.host.ui.weather;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kit.android.ui.view.util.ViewUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.locale.Translator;
import yo.app.R;

/**
 * Shows the weather list rows by item id: pickable rows (0, 1, 5), headers (3), progress (2), the
 * load error (4) and the footer (6). A tap on a pickable row goes to onItemSelected with its
 * position.
 */
public final class WeatherItemAdapter extends RecyclerView.Adapter<WeatherItemViewHolder> {
    public Function1<Integer, Unit> onItemSelected;
    public Function1<Integer, Unit> onHeaderButtonClick;
    private ObservableValue<List<WeatherListItem>> items;
    /**
     * One listener instance, so setItems can remove it from a previous list.
     */
    private final EventListener<List<WeatherListItem>> itemsObserver = list -> notifyDataSetChanged();

    public void setItems(ObservableValue<List<WeatherListItem>> items) {
        // Detaches from the old list first; otherwise that list's changes would still redraw this
        // adapter.
        if (this.items != null) {
            this.items.getOnChange().remove(itemsObserver);
        }
        this.items = items;
        items.getOnChange().add(itemsObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Gives zero rows until setItems runs, so the list can be attached before its data.
        return items == null ? 0 : items.getValue().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item id is the view type, so onCreateViewHolder receives 0 to 6, and rows with the
        // same id share recycled views.
        return items.getValue().get(position).getItemId();
    }

    @Override
    public WeatherItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // Ids 4 and 6 share the plain text layout. Every other id, including the pickable 0, 1 and
        // 5, gets the radio row layout.
        if (viewType == 3) {
            layout = R.layout.weather_list_header;
        } else if (viewType == 2) {
            layout = R.layout.weather_list_progress;
        } else if (viewType == 4 || viewType == 6) {
            layout = R.layout.weather_list_text;
        } else {
            layout = R.layout.weather_list_item;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The holder calls back into bind with the position and item it is given, so all filling
        // happens in one place.
        return WeatherItemViewHolder.Companion.createHolder(view, (position, item, itemView) -> {
            bind(position, item, itemView);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onBindViewHolder(WeatherItemViewHolder holder, int position) {
        holder.bindItem(position, items.getValue().get(position));
    }

    private void bind(int position, WeatherListItem item, View view) {
        if (item instanceof ProviderItem) {
            ProviderItem header = (ProviderItem) item;
            ((TextView) view.findViewById(R.id.title)).setText(header.getTitle());
            Button button = view.findViewById(R.id.button);
            ViewUtil.setVisible(button, header.isButtonVisible());
            button.setText(header.getButtonText());
            // Listeners are set on every bind, so a recycled view reports the position it now
            // shows. The callbacks must be set before a tap.
            button.setOnClickListener(v -> onHeaderButtonClick.invoke(position));
        } else if (item instanceof ProviderItemData) {
            // The row layout's root is the RadioButton itself.
            RadioButton row = (RadioButton) view;
            row.setText(((ProviderItemData) item).getTitle());
            row.setChecked(item.isSelected());
            row.setOnClickListener(v -> onItemSelected.invoke(position));
        } else if (item.getItemId() == 4) {
            ((TextView) view).setText(Translator.translate("The weather stations could not be loaded. Tap to try again."));
            // The error row is tappable and reports through onItemSelected. Its receiver tells it
            // apart from a pick by the item at that position.
            view.setOnClickListener(v -> onItemSelected.invoke(position));
        } else if (item.getItemId() == 6) {
            ((TextView) view).setText(Translator.translate("Weather stations nearby report the current weather."));
        }
    }
}
