/*
 * A Stage whose engine is the GlRenderer passed in, which the Stage constructor keeps.
 */
package app.core.stage;

import rs.lib.mp.display.Stage;
import rs.lib.mp.texture.GlRenderer;

/** The stage a GlRenderer makes for itself when its surface is created. */
public class PixiStage extends Stage {
    public PixiStage(GlRenderer renderer) {
        super(renderer);
    }
}
