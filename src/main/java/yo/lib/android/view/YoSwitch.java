/*
 * A SwitchCompat that adds nothing and only passes its constructor arguments on.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/** The app's switch. */
public class YoSwitch extends SwitchCompat {
    public YoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
