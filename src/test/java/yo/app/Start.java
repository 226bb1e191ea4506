/*
 * Launches the weather settings screen once under Robolectric with native graphics, so drawing the
 * decor view produces real pixels. The server URL is committed to the "settings" preferences
 * before the activity is built, so the screen reads it during setup. After setup, print walks the
 * view tree depth first and the decor view is rendered into a bitmap of its own laid-out size.
 */
package yo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.host.Host;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.StationListController;
import yo.lib.android.view.PropertyView;
import yo.stub.StationServer;

/**
 * The app's start under Robolectric, the Android host: starts the station server stand-in and
 * points the app's setting at it, launches the launcher activity, prints what its screen shows and
 * saves a screenshot to target/start.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StationServer server = new StationServer(0);
        // The URL is taken from the server rather than assumed, and commit writes synchronously,
        // so the value is stored before buildActivity runs.
        Host.geti().hostContext.getSharedPreferences("settings", 0).edit()
                .putString(StationListController.SETTING_SERVER_URL, server.getUrl()).commit();
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // Width and height come from the layout done by setup(); a zero size would make
        // createBitmap throw. ARGB_8888 keeps full colour and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; try-with-resources closes
            // the file even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * Prints one line per visible control: a property view as title and summary, a toggle with its
     * on or off state, and a plain button in parentheses. An invisible view is skipped together
     * with its whole subtree. Only ViewGroups that match none of these cases are descended into,
     * so the children of a PropertyView are never printed on their own. CompoundButton is tested
     * before Button because it is a Button subclass; swapping the order would print switches as
     * plain buttons.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof PropertyView) {
            PropertyView property = (PropertyView) view;
            // Relies on the first child of a PropertyView being the TextView that holds its title.
            System.out.println("  " + ((TextView) property.getChildAt(0)).getText() + ": " + property.getSummary().getText());
        } else if (view instanceof CompoundButton) {
            CompoundButton toggle = (CompoundButton) view;
            System.out.println("  [" + (toggle.isChecked() ? "on" : "off") + "] " + toggle.getText());
        } else if (view instanceof Button) {
            System.out.println("  (" + ((Button) view).getText() + ")");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
