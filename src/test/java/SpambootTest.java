/*
 * Drives the real sketch through JUnit by launching a fresh sketch per test, halting its loop,
 * then injecting mouse press, drag and release events and advancing frames one at a time with
 * redraw while watching frameCount. Tests read and overwrite the sketch's state directly (current
 * state, spawn timers, the boot, enemy and explosion collections) and check drawn pixels with get.
 * Sound checks fill a sample with a nonzero value and attach a listener that counts delivered
 * buffers. start must finish before any helper runs, and play must run before anything that uses
 * p.
 */
import static org.junit.Assert.*;

import ddf.minim.AudioListener;
import ddf.minim.AudioSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * Runs the real sketch in its window, one frame at a time, with input through Processing's mouse
 * events. Needs a display; the sound card is ALSA's null device (stubs/asound.conf).
 */
public class SpambootTest {
    /**
     * Compared whole against get results, so the alpha byte must be 0xFF.
     */
    static final int TITLE_BG = 0xFF390D27; // (57,13,39)

    spamboot s;
    /**
     * Set only by play(); tests that never call it leave it null.
     */
    spamboot.GamePlaying p;

    @Before
    public void start() throws InterruptedException {
        s = new spamboot();
        PApplet.runSketch(new String[] { "spamboot" }, s);
        // Polling for the first frame is needed because runSketch returns before the sketch thread
        // has drawn anything.
        waitFor(() -> s.frameCount >= 1); // setup() has run
        // From here on frames are drawn only when step asks for one, which makes frame counts in
        // the tests exact.
        s.noLoop();
        Thread.sleep(200); // lets a frame already under way finish
    }

    @After
    public void close() {
        // Both the sketch and its window are disposed so the next test opens its own.
        s.dispose();
        s.frame.dispose();
    }

    // Jobs

    @Test
    public void startShowsTitle() {
        assertEquals(800, s.width);
        assertEquals(600, s.height);
        assertNotNull(s.bigFont);
        assertNotNull(s.smallFont);
        assertNotNull(s.shot);
        assertNotNull(s.boom);
        assertSame(s.states[0], s.currState);
        step(1);
        assertEquals(TITLE_BG, s.get(790, 590));
        assertTrue("big lines", shows(0xFFFFF000, 10, 10, 400, 330));
        assertTrue("small lines", shows(0xFFFFFF00, 10, 450, 400, 490));
    }

    @Test
    public void dragOfMoreThan50StartsGame() {
        drag(100, 100, 100, 100);
        step(1);
        // An offset of (30, 40) is exactly 50 px long; (30, 41) below is about 50.8 px, just over
        // the threshold.
        drag(100, 100, 130, 140); // exactly 50 px is still a click
        step(1);
        assertSame(s.states[0], s.currState);
        drag(100, 100, 130, 141);
        step(1);
        assertSame(s.states[1], s.currState);
        assertEquals("the frame that read the drag still shows the title", TITLE_BG, s.get(790, 10));
        step(1);
        // Only the frame after the switch paints the playing background.
        assertEquals(0xFF000000, s.get(790, 10));
    }

    @Test
    public void dragThrowsBoot() throws InterruptedException {
        play();
        Ears ears = listen(s.shot);
        drag(400, 350, 500, 450);
        step(1);
        // A drag of (100, 100) gives an angle of PI/4, so the boot should start about 7.07 px
        // right of and below the press point.
        float a = PApplet.atan2(100, 100);
        assertEquals(a, p.rob.r, 1e-6f);
        assertEquals(1, p.boots.col.size());
        spamboot.Boot b = (spamboot.Boot) p.boots.col.get(0);
        assertEquals(400 + 10 * Math.cos(a), b.px, 1e-3);
        assertEquals(350 + 10 * Math.sin(a), b.py, 1e-3);
        assertTrue("shot sound", ears.hearsSound());
        step(40); // the boot leaves the screen below
        assertTrue(p.boots.col.isEmpty());
    }

    @Test
    public void wallsAndHuntersComeAtTheRobot() {
        play();
        // A zero timer lets a wall spawn on the next frames.
        p.wallTimer = 0;
        stepUntil(() -> !p.enemies.col.isEmpty());
        spamboot.Wall w = (spamboot.Wall) p.enemies.col.get(0);
        assertEquals(788, w.px);
        assertEquals(350, w.py);
        // After 60 frames the wall has moved from 788 to 668, which is 2 px per frame.
        step(60); // the cooldown: no second wall
        assertEquals(1, p.enemies.col.size());
        assertEquals(668, w.px);

        p.enemies.col.clear();
        p.wallTimer = 100000;
        p.hunterTimer = 0;
        stepUntil(() -> !p.enemies.col.isEmpty());
        spamboot.Hunter h = (spamboot.Hunter) p.enemies.col.get(0);
        // The timer is expected to be reset to 40 once a hunter appears.
        assertEquals(40, p.hunterTimer);
        assertTrue("enters at an edge", h.px >= 783 || h.px <= 17 || h.py <= 7);
        assertEquals(Math.atan2(350 - h.py, 400 - h.px), h.rot, 0.02);
        float d = PApplet.dist(h.px, h.py, 400, 350);
        step(1);
        // A hunter should close about 7 px per frame on the robot; the 1.5 tolerance allows for
        // its heading being rounded.
        assertEquals(d - 7, PApplet.dist(h.px, h.py, 400, 350), 1.5);

        // A fresh backdrop lets its scroll speeds and the robot's offset be checked after exactly
        // one frame.
        p.bg = s.new Backdrop();
        float rlx = p.rob.rlx;
        step(1);
        assertEquals(0.25f, p.bg.dxA, 1e-6f);
        assertEquals(1, p.bg.dxB, 1e-6f);
        assertEquals(2, Math.abs(p.rob.rlx - rlx), 1e-6f);
    }

    @Test
    public void bootsDestroyWallsAndHunters() throws InterruptedException {
        play();
        Ears ears = listen(s.boom);
        spamboot.Wall w = s.new Wall(700, 350, p);
        p.enemies.add(w);
        // Three hits are needed; hits that leave the wall standing make a size-20 explosion, and
        // the final hit a size-50 one.
        for (int life = 2; life >= 0; life--) {
            throwRight();
            assertEquals(life, w.life);
            assertEquals(life == 0 ? 50 : 20, ((spamboot.Explosion) last(p.explosions)).sz);
        }
        assertFalse(p.enemies.col.contains(w));
        assertTrue("boom sound", ears.hearsSound());

        spamboot.Hunter h = s.new Hunter(700, 350, PApplet.PI, p);
        p.enemies.add(h);
        step(1);
        // A hunter facing PI moves 7 px left in one frame.
        assertEquals(693, h.px);
        throwRight();
        assertEquals(1, h.life);
        throwRight();
        assertFalse(p.enemies.col.contains(h));
    }

    @Test
    public void enemyAtRobotEndsGameAndDragsRestart() {
        play();
        // The boot is thrown up and to the left, away from the wall placed to the right.
        drag(400, 350, 300, 250);
        step(1);
        // The wall moves 2 px to 440 on the next frame.
        p.enemies.add(s.new Wall(442, 350, p));
        step(1); // the wall stands exactly 40 px away
        assertSame(p, s.currState);
        // The game-over state is only expected one frame after the contact.
        step(1);
        assertSame(s.states[2], s.currState);
        drag(100, 100, 300, 300);
        step(1);
        assertSame(s.states[0], s.currState);
        drag(100, 100, 300, 300);
        step(1);
        assertSame(p, s.currState);
        assertTrue(p.boots.col.isEmpty());
        assertTrue(p.enemies.col.isEmpty());
        // A restart is expected to reset timers, robot position and heading, and to empty both
        // collections.
        assertEquals(0, p.timeCounter);
        assertEquals(0, p.wallTimer);
        assertEquals(60, p.hunterTimer);
        assertEquals(400, p.rob.px);
        assertEquals(350, p.rob.py);
        assertEquals(0, p.rob.r, 0);
    }

    @Test
    public void trainEndsRoundAndKicksRobotOnce() {
        play();
        // Setting the counter to 600 is expected to bring in the train on the next frame.
        p.timeCounter = 600;
        step(1);
        assertEquals(1, p.enemies.col.size());
        spamboot.Train t = (spamboot.Train) p.enemies.col.get(0);
        p.wallTimer = 0;
        p.hunterTimer = 0;
        // Aims the robot right, toward the train's path.
        drag(400, 350, 500, 350);
        stepUntil(() -> p.rob.isDead());
        assertEquals(450, t.px); // the first frame at or past x 460
        step(5);
        assertEquals("one explosion", 1, p.explosions.col.size());
        assertTrue(p.rob.px < 400 && p.rob.py < 350 && p.rob.rr > 0);
        assertTrue("no boots", p.boots.col.isEmpty());
        // The congratulations text must not show at 660 and must show one frame later.
        stepUntil(() -> p.timeCounter == 660);
        assertFalse(shows(0xFFFFFFFF, 250, 50, 550, 80));
        step(1);
        assertTrue("Congratulations", shows(0xFFFFFFFF, 250, 50, 550, 80));
        assertEquals("no walls or hunters", 1, p.enemies.col.size());
    }

    @Test
    public void stopClosesSoundAndPauses() throws InterruptedException {
        Ears shot = listen(s.shot), boom = listen(s.boom);
        // After stop, no further buffers should reach either listener.
        s.stop();
        assertTrue(s.paused);
        assertTrue(shot.fallsSilent());
        assertTrue(boom.fallsSilent());
    }

    // Rules the jobs rest on

    @Test
    public void dragIsReadOnceAndNewPressDiscardsIt() {
        play();
        drag(400, 350, 500, 350);
        step(2);
        assertEquals(1, p.boots.col.size());
        // The second drag is left pending, then a fresh press must discard it before the frame
        // reads it.
        drag(400, 350, 500, 350);
        mouse(MouseEvent.PRESS, 400, 350);
        step(1);
        assertEquals(1, p.boots.col.size());
    }

    @Test
    public void lastStateRequestWins() {
        // Both requests are made before any frame, so the one applied is the later one.
        s.beginGame();
        s.gameOver();
        step(1);
        assertSame(s.states[2], s.currState);
    }

    @Test
    public void wallHitBoxEdgesAndRemovalSkipsNoBoot() {
        play();
        // Boots at x 539 reach 549 and those at y 290 or 410 end 60 px from the wall centre, which
        // places the hit box edges.
        spamboot.Wall w = s.new Wall(600, 350, p); // at 598 when boots collide
        p.enemies.add(w);
        // Boots move 10 px right before colliding: three just inside, together, then three just outside.
        int[][] at = { { 539, 350 }, { 588, 290 }, { 588, 410 }, { 538, 350 }, { 588, 289 }, { 588, 411 } };
        for (int[] xy : at) { p.boots.add(s.new Boot(xy[0], xy[1], 0)); }
        // A copy is taken because subList is only a view of the live collection.
        List<?> outside = new ArrayList<>(p.boots.col.subList(3, 6));
        step(1);
        assertTrue(w.isDead());
        assertEquals(outside, p.boots.col);
    }

    @Test
    public void removingLeavingBootStepsTheOthers() {
        play();
        // The boot at 799 passes the right edge after its 10 px move, so removing it must not make
        // b or c skip their move.
        spamboot.Boot gone = s.new Boot(799, 100, 0), b = s.new Boot(100, 100, 0), c = s.new Boot(100, 200, 0);
        p.boots.add(gone);
        p.boots.add(b);
        p.boots.add(c);
        step(1);
        assertEquals(110, b.px, 1e-4);
        assertEquals(110, c.px, 1e-4);
        assertFalse(p.boots.col.contains(gone));
    }

    // Helpers

    void play() {
        // This drag is about 283 px, well over the 50 px needed to start.
        drag(100, 100, 300, 300);
        step(1);
        p = (spamboot.GamePlaying) s.states[1];
        assertSame(p, s.currState);
        p.wallTimer = 100000; // no enemies unless a test places them
        p.hunterTimer = 100000;
    }

    void throwRight() {
        // Waits until the boot count is back to what it was, whether the boot hit something or
        // left the screen.
        int boots = p.boots.col.size();
        drag(400, 350, 500, 350);
        step(1);
        stepUntil(() -> p.boots.col.size() == boots);
    }

    void drag(int x0, int y0, int x1, int y1) {
        mouse(MouseEvent.PRESS, x0, y0);
        mouse(MouseEvent.DRAG, x1, y1);
        mouse(MouseEvent.RELEASE, x1, y1);
    }

    /** The sketch is not looping, so Processing handles the event at once. */
    void mouse(int action, int x, int y) {
        // Arguments: no native event, the current time, the action, no modifiers, the position,
        // the left button and a click count of 1.
        s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
    }

    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            // Because the sketch is not looping, redraw draws one frame and frameCount rising
            // shows it is done.
            int f = s.frameCount;
            s.redraw();
            waitFor(() -> s.frameCount > f);
        }
    }

    void stepUntil(BooleanSupplier done) {
        // Capped at 1000 frames so a condition that never holds fails the test instead of hanging
        // it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { step(1); }
        assertTrue(done.getAsBoolean());
    }

    static void waitFor(BooleanSupplier done) {
        // Fails with "timed out" after 5 seconds rather than blocking the run.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Returns on the first matching pixel; alpha is ignored and x1 and y1 are exclusive.
     */
    boolean shows(int argb, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int c = s.get(x, y); // tinted glyphs may round a channel down by one
                if (Math.abs(s.red(c) - s.red(argb)) <= 1 && Math.abs(s.green(c) - s.green(argb)) <= 1
                        && Math.abs(s.blue(c) - s.blue(argb)) <= 1) { return true; }
            }
        }
        return false;
    }

    static Object last(spamboot.GameObjectCollection c) { return c.col.get(c.col.size() - 1); }

    /** The placeholder sounds are silent, so the sample is filled in to hear when it plays. */
    static Ears listen(AudioSample sample) {
        // Only the left channel is filled, which is enough for the listener to see nonzero values.
        Arrays.fill(sample.getChannel(AudioSample.LEFT), 0.5f);
        Ears ears = new Ears();
        sample.addListener(ears);
        return ears;
    }

    static class Ears implements AudioListener {
        /**
         * Volatile because the listener is called on the audio thread while the test thread reads
         * the fields.
         */
        volatile int buffers;
        volatile boolean sound;

        public void samples(float[] mix) {
            buffers++;
            for (float v : mix) { sound |= v != 0; }
        }

        /**
         * Stereo buffers are judged by the left channel alone.
         */
        public void samples(float[] left, float[] right) { samples(left); }

        boolean hearsSound() throws InterruptedException {
            // Polls every 10 ms for up to about 2 seconds.
            for (int i = 0; i < 200 && !sound; i++) { Thread.sleep(10); }
            return sound;
        }

        boolean fallsSilent() throws InterruptedException {
            // The first wait lets buffers already on their way arrive; an unchanged count over the
            // second wait means output has stopped.
            Thread.sleep(300);
            int n = buffers;
            Thread.sleep(300);
            return n == buffers;
        }
    }
}
