/*
 * Runs once when the process starts: the Platform context is set first, then Host.create, so
 * Host.geti() is non-null for the activities that follow.
 */
package yo.host;

import android.app.Application;

import rs.lib.mp.Platform;

/** The app's Application: hands its context to the platform layer and creates the Host. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Platform.companion.setContext(this);
        Host.create(this);
    }
}
