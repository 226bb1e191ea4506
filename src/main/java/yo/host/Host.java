/*
 * Holds the process-wide Host: create replaces the static instance, and geti returns null until
 * App.onCreate has called it. The HostModel, and so its managers, are made together with the Host.
 */
package yo.host;

import android.content.Context;

/** The app's single instance, made by the Application: its context and its model. */
public final class Host {
    private static Host instance;
    public final Context hostContext;
    private final HostModel model = new HostModel();

    private Host(Context hostContext) {
        this.hostContext = hostContext;
    }

    static void create(Context context) {
        instance = new Host(context);
    }

    public static Host geti() {
        return instance;
    }

    public HostModel getModel() {
        return model;
    }
}
