/*
 * A vertical LinearLayout that builds its own two TextViews, title above summary, with padding and
 * a larger title size. It is clickable as a whole row. Callers set the texts, or take the summary
 * view to restyle it.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A settings row: a title over a summary. */
public class PropertyView extends LinearLayout {
    private final TextView title;
    private final TextView summary;

    public PropertyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 16dp converted to pixels for this screen: at density 2 this gives 32px at the sides and
        // 16px above and below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding / 2, padding, padding / 2);
        setClickable(true);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        summary = new TextView(context);
        addView(title);
        addView(summary);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSummary(CharSequence text) {
        summary.setText(text);
    }

    public TextView getSummary() {
        return summary;
    }
}
