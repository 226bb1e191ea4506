/*
 * Wraps the activity lifecycle so that subclasses supply doCreate and may override doDestroy. The
 * ready flag pairs every doDestroy with a doCreate that completed.
 */
package main.core.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** An app screen: doCreate and doDestroy run on the host's context, between create and destroy. */
public abstract class BaseActivity extends AppCompatActivity {
    protected final Context hostContext;
    private boolean ready;

    public BaseActivity(Context hostContext) {
        this.hostContext = hostContext;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doCreate(savedInstanceState);
        // Set after doCreate returns, so a doCreate that throws leaves ready false and doDestroy
        // never runs.
        ready = true;
    }

    @Override
    protected void onDestroy() {
        if (ready) {
            ready = false;
            // Runs before the platform's onDestroy. Clearing ready first means a repeated
            // onDestroy skips it.
            doDestroy();
        }
        super.onDestroy();
    }

    protected abstract void doCreate(Bundle savedInstanceState);

    protected void doDestroy() {
    }

    /** True from the end of doCreate until doDestroy. */
    public boolean isReady() {
        return ready;
    }
}
