/*
 * Checks that TapDetector, once started on a DisplayObject, reports a press, move and release as a
 * tap only when the move stays within Constants.TAP_SLOP, and reports nothing after stop(). It
 * also checks that the reported event is marked consumed unless consumeTaps is false. Events go
 * straight through the object's onMotion signal, and every reported event is collected in taps.
 */
package ui.ninepatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import app.core.Constants;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.RsMotionEvent;

public class TapDetectorTest {
    private final DisplayObject dob = new DisplayObject();
    private final ArrayList<RsMotionEvent> taps = new ArrayList<>();

    /**
     * Dispatches actions 0, 2 and 1 in that order, with the last two shifted by moveX along x, so
     * the final event carries the whole displacement.
     */
    private void touch(float moveX) {
        dob.getOnMotion().dispatch(new RsMotionEvent(0, 5f, 5f));
        dob.getOnMotion().dispatch(new RsMotionEvent(2, 5f + moveX, 5f));
        dob.getOnMotion().dispatch(new RsMotionEvent(1, 5f + moveX, 5f));
    }

    @Test
    public void tapWithinTheSlopCallsTheHandlerAMoveBeyondDoesNot() {
        TapDetector detector = new TapDetector();
        detector.start(dob, taps::add);
        // A move of exactly TAP_SLOP still counts, so the limit is inclusive; the event handed
        // over is the last one, action 1.
        touch(Constants.TAP_SLOP);
        assertEquals(1, taps.size());
        assertEquals(1, taps.get(0).getAction());
        assertTrue(taps.get(0).getConsumed());

        // One pixel past the slop adds nothing, so the count stays at the earlier single tap.
        touch(Constants.TAP_SLOP + 1);
        assertEquals(1, taps.size());

        detector.stop();
        touch(0);
        assertEquals(1, taps.size());
    }

    @Test
    public void aTapPassesThroughWhenTapsAreNotConsumed() {
        TapDetector detector = new TapDetector();
        detector.consumeTaps = false;
        detector.start(dob, taps::add);
        touch(0);
        assertFalse(taps.get(0).getConsumed());
    }
}
