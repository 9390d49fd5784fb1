/*
 * Drives AnimSprite by reflection inside one booted headless game. It checks how update carries
 * leftover time across frames, wraps a looping sequence, stops a one-shot sequence on its last
 * step, and reports a missing sprite. boot starts the host once for all tests and stop ends it
 * after the last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AnimSprite's timing, on the shipped sprite: sequence 0 loops 4 x 150 ms, sequence 1 plays 3 x 600 ms once. */
public class AnimSpriteTest {
    static HeadlessGame g;

    @BeforeClass
    public static void boot() throws Exception {
        g = HeadlessGame.loaded();
    }

    @AfterClass
    public static void stop() throws Exception {
        g.stop();
    }

    static Object load(int id) throws Exception {
        // AnimSprite is found through the canvas's class loader, since the MIDlet's classes live
        // in MicroEmulator's loader; passing the Class makes call run the static loadSprite.
        return HeadlessGame.call(g.canvas().getClass().getClassLoader().loadClass("AnimSprite"), "loadSprite", g.canvas(), id);
    }

    static int frame(Object sprite) {
        return (Integer) HeadlessGame.get(sprite, "frameIdx");
    }

    @Test
    public void aLargeDeltaStepsOverSeveralFramesAndALoopWraps() throws Exception {
        Object sprite = load(0x20);
        HeadlessGame.call(sprite, "setSequence", 0);
        // 400 ms at 150 ms a step passes frames 0 and 1 (300 ms) and leaves 100 ms into frame 2.
        HeadlessGame.call(sprite, "update", 400L);
        assertEquals(2, frame(sprite));
        assertEquals(100, HeadlessGame.get(sprite, "timeElapsed"));
        // 100 + 1000 = 1100 ms is seven whole steps plus 50 ms, so frame 2 moves seven places
        // round the four frames to 1.
        HeadlessGame.call(sprite, "update", 1000L);
        assertEquals(1, frame(sprite));
        assertEquals(50, HeadlessGame.get(sprite, "timeElapsed"));
        assertFalse("a looped sequence never finishes", (Boolean) HeadlessGame.call(sprite, "isFinished"));
    }

    @Test
    public void aSequenceThatDoesNotLoopFinishesOnItsLastFrame() throws Exception {
        Object sprite = load(0x20);
        HeadlessGame.call(sprite, "setSequence", 1);
        HeadlessGame.call(sprite, "update", 700L);
        assertEquals(1, frame(sprite));
        assertFalse((Boolean) HeadlessGame.call(sprite, "isFinished"));
        // Far more than the remaining steps need, so the frame stops at the last index, 2, and
        // does not wrap.
        HeadlessGame.call(sprite, "update", 10000L);
        assertEquals(2, frame(sprite));
        assertEquals("the step's cell", 2, HeadlessGame.get(sprite, "curCell"));
        assertEquals("the step's origin", 100, HeadlessGame.get(sprite, "originX"));
        assertTrue((Boolean) HeadlessGame.call(sprite, "isFinished"));
        HeadlessGame.call(sprite, "setSequenceFrame", 0);
        assertFalse("rewound", (Boolean) HeadlessGame.call(sprite, "isFinished"));
    }

    /**
     * The timeout fails the test instead of hanging it if update kept looping over a step of
     * length zero.
     */
    @Test(timeout = 5000)
    public void aStepOfNoDurationHoldsItsFrame() throws Exception {
        Object sprite = load(0x20);
        ((short[][]) HeadlessGame.get(sprite, "duration"))[1][2] = 0;
        HeadlessGame.call(sprite, "setSequence", 1);
        HeadlessGame.call(sprite, "update", 10000L);
        assertEquals(2, frame(sprite));
        assertTrue((Boolean) HeadlessGame.call(sprite, "isFinished"));
    }

    @Test
    public void aMissingSpriteIsAnIoError() throws Exception {
        try {
            load(0x7F);
            throw new AssertionError("loaded");
        } catch (RuntimeException e) {
            // call wraps the target's exception in a RuntimeException, so the IOException from
            // loadSprite is the cause.
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
