/*
 * Immutable pair handed to the view to start a screen; args may be null, as the settings rows pass
 * no arguments.
 */
package yo.host.ui.landscape.common.model;

import android.os.Bundle;

/** A screen to open: its request code and the arguments it reads. */
public final class ActivityRequest {
    public final int requestCode;
    public final Bundle args;

    public ActivityRequest(int requestCode, Bundle args) {
        this.requestCode = requestCode;
        this.args = args;
    }
}
