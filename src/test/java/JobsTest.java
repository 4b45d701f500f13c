/*
 * Drives the SC MIDlet end to end under MicroEmulator's Headless runner, sending keys and commands
 * through its DisplayAccess and checking the GameCanvas through public fields and, by reflection,
 * private ones. The @Before method launches the MIDlet and keeps its canvas in a field that every
 * helper reads, and the @After method cancels the canvas timer and destroys the MIDlet so the next
 * test starts fresh. The canvas reacts on its own threads, so checks after input poll with await
 * instead of asserting at once. The helpers build on one another: play calls briefing, which taps
 * FIRE on the home menu, then picks a mission and taps FIRE again, and hit assumes play has run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The thirteen jobs of ../shared/jobs.md, each started the way the phone starts the MIDlet:
 * MicroEmulator's Headless runs SC, keys and soft keys go through its DisplayAccess. Every test
 * starts from a freshly launched MIDlet and ends it.
 */
public class JobsTest {
    /**
     * Set by launch from the display's current screen, so it must be replaced after every relaunch
     * or the helpers keep reading the old canvas.
     */
    private GameCanvas canvas;

    /**
     * Polls every 20 ms and fails with "timed out" after about 20 seconds; an exception thrown by
     * the condition ends the test at once.
     */
    private static void await(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * rms is "memory" or "file". Loading SC with the system class loader lets the instanceof check
     * and the cast against the test's own GameCanvas class succeed.
     */
    private void launch(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "SC"});
        await(() -> display().getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) display().getCurrent();
    }

    /**
     * Each test gets an in-memory record store, so scores written in one test are not seen by
     * another.
     */
    @Before
    public void launch() throws Exception {
        launch("memory");
    }

    /**
     * Also called directly by exitSavesTheScoresForTheNextLaunch, so it must cope with being run
     * twice; a MIDlet that is no longer SC is left alone.
     */
    @After
    public void end() throws Exception {
        Timer timer = (Timer) get("timer");
        if (timer != null) {
            timer.cancel();
        }
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma != null && ma.midlet instanceof SC) {
            ma.destroyApp(true);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The canvas's private fields, where a job's effect shows only there. */
    private Field field(String name) throws Exception {
        // A misspelled name makes getDeclaredField throw NoSuchFieldException, which fails the
        // test.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /**
     * Uses the canvas's own mapping, so a tap arrives as the key code the canvas expects for that
     * game action.
     */
    private int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** A tap: pressed then released, as the menu and the briefing read keys on release. */
    private void tap(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    /** A held key: the device reports a repeat before the release. */
    private void hold(int key) {
        display().keyPressed(key);
        display().keyRepeated(key);
        display().keyReleased(key);
    }

    /** The labels of the commands on screen, sorted. */
    private Set<String> commands() {
        Set<String> labels = new TreeSet<String>();
        // A TreeSet sorts the labels and drops duplicates, so toString gives a stable text such as
        // "[开始, 返回]" whatever order the commands were added in.
        for (Object ui : display().getCurrentUI().getCommandsUI().toArray()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /**
     * Fires the first command with a matching label, passing the canvas as its displayable.
     */
    private void command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI().toArray()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, canvas);
                return;
            }
        }
        throw new AssertionError(label + " not offered, only " + commands());
    }

    /** Waits for the key handler's last step, adding the start command. */
    private void briefing() throws Exception {
        tap(key(Canvas.FIRE));
        // FIRE on home menu entry 0 opens the briefing, which is state 3.
        await(() -> canvas.state == 3 && commands().contains("开始"));
    }

    /** Chooses the mission with RIGHT and enters play with FIRE; the deadline is set last. */
    private void play(int mission) throws Exception {
        briefing();
        for (int i = 0; i < mission; i++) {
            tap(key(Canvas.RIGHT));
        }
        tap(key(Canvas.FIRE));
        // The deadline is set last, so a non-zero value means the rest of the play setup is done;
        // play(2), for example, taps RIGHT twice and expects mission 2.
        await(() -> canvas.deadlineMillis != 0);
        assertEquals(mission, canvas.missionIndex);
    }

    /** Puts an enemy at (x, y); direction 2 is neither 0 nor 1, so the ticks leave it there. */
    private void place(int i, int x, int y) {
        Snake e = canvas.enemies[i];
        e.dirX = 2;
        e.dirY = 2;
        e.trailing = false;
        e.posX = x;
        e.posY = y;
    }

    /** Fires at an enemy put in the cross-hairs and waits for it to respawn. */
    private void hit() throws Exception {
        // Enemy 1 is moved well clear so that only enemy 0 is near the cross-hairs at (81, 75); a
        // posY below -30 shows it was sent back up, and a fireIndex of 100 means no hit is
        // pending.
        place(1, 200, 200);
        place(0, 81, 75);
        hold(key(Canvas.FIRE));
        await(() -> canvas.enemies[0].posY < -30 && canvas.fireIndex == 100);
    }

    /** Paints the canvas as the phone does and looks for the radar's red dots. */
    private boolean radarShows() {
        // Scans the 25 by 25 block at (20, 15), the radar's area, for any pure red pixel, with
        // alpha masked off.
        Image image = Image.createImage(162, 180);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[25 * 25];
        image.getRGB(rgb, 0, 25, 20, 15, 25, 25);
        for (int pixel : rgb) {
            if ((pixel & 0xffffff) == 0xff0000) {
                return true;
            }
        }
        return false;
    }

    private static String[] records() throws Exception {
        // Opened without create, so a missing store throws; records are read as ids 1 to n, each
        // holding one writeUTF string.
        RecordStore store = RecordStore.openRecordStore("StarScoresXYZ", false);
        String[] values = new String[store.getNumRecords()];
        for (int id = 1; id <= values.length; id++) {
            values[id - 1] = new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF();
        }
        store.closeRecordStore();
        return values;
    }

    @Test
    public void launchShowsHomeAndSeedsTheScores() throws Exception {
        // A first launch seeds five zero scores of six digits each.
        assertEquals(0, canvas.state);
        assertEquals("最佳战绩  0分", canvas.bestText);
        assertEquals("000000,000000,000000,000000,000000", String.join(",", records()));
    }

    @Test
    public void homeMenuWrapsBothWays() throws Exception {
        // UP from entry 0 wraps to 2 and RIGHT from 2 wraps to 0, so the menu has three entries;
        // DOWN and RIGHT step forward, UP and LEFT step back.
        tap(key(Canvas.UP));
        await(() -> canvas.menuSelection == 2);
        tap(key(Canvas.RIGHT));
        await(() -> canvas.menuSelection == 0);
        tap(key(Canvas.DOWN));
        await(() -> canvas.menuSelection == 1);
        tap(key(Canvas.LEFT));
        await(() -> canvas.menuSelection == 0);
    }

    @Test
    public void scoresScreenAndBack() throws Exception {
        // DOWN selects entry 1, the scores screen, which is state 1.
        tap(key(Canvas.DOWN));
        tap(key(Canvas.FIRE));
        await(() -> canvas.state == 1 && commands().contains("返回"));
        command("返回");
        assertEquals(0, canvas.state);
        assertTrue(commands().isEmpty());
    }

    @Test
    public void briefingChoosesMissionAndResetsTheGame() throws Exception {
        set("remainingLives", 3);
        set("score", 40);
        set("hitCount", 4);
        // The values set just before the call prove that the briefing resets lives to 10 and
        // zeroes score and hit count.
        briefing();
        assertEquals(10, get("remainingLives"));
        assertEquals(0, get("score"));
        assertEquals(0, get("hitCount"));
        assertEquals("[开始, 返回]", commands().toString());
        // LEFT from mission 0 wraps to 2 and DOWN from 2 wraps to 0, so DOWN steps forward through
        // three missions.
        tap(key(Canvas.LEFT));
        await(() -> canvas.missionIndex == 2);
        tap(key(Canvas.DOWN));
        await(() -> canvas.missionIndex == 0);
        command("返回");
        assertEquals(0, canvas.state);
    }

    @Test
    public void playMovesTheFleetAndDrawsTheRadar() throws Exception {
        briefing();
        tap(key(Canvas.RIGHT));
        await(() -> canvas.missionIndex == 1);
        // The start command enters play as FIRE does; mission 1 has four enemies and a deadline
        // about 90 seconds away, allowed 5 seconds of slack.
        command("开始");
        assertEquals(2, canvas.state);
        assertEquals(4, canvas.fleetSize);
        assertTrue(Math.abs(canvas.deadlineMillis - System.currentTimeMillis() - 90000) < 5000);
        assertEquals("[暂停, 返回]", commands().toString());
        // A change in enemy 3's x shows that the timer ticks are running.
        int x = canvas.enemies[3].posX;
        await(() -> canvas.enemies[3].posX != x);
        await(() -> radarShows());
    }

    @Test
    public void heldKeysSteerUntilOffRoute() throws Exception {
        play(0);
        place(0, 100, 100);
        place(1, 150, 150);
        tap(key(Canvas.LEFT));
        // A tap moves enemy 0 by 6 pixels (100 to 106); the hold's press, repeat and release add
        // two more steps (to 118).
        await(() -> canvas.enemies[0].posX == 106);
        hold(key(Canvas.LEFT));
        await(() -> canvas.enemies[0].posX == 118);
        display().keyPressed(Canvas.KEY_NUM4);
        for (int i = 0; i < 40; i++) {
            display().keyRepeated(Canvas.KEY_NUM4);
        }
        await(() -> (Boolean) get("offTrack"));
        // Steering stops after 36 steps of 6 pixels from the placed x of 100, counting the three
        // steps made by the tap and the hold.
        assertEquals(100 + 36 * 6, canvas.enemies[0].posX);
        display().keyReleased(Canvas.KEY_NUM4);
        // Releasing the key clears offTrack.
        await(() -> !(Boolean) get("offTrack"));
    }

    @Test
    public void fireHitsTheEnemyInTheCrossHairs() throws Exception {
        play(1);
        // In mission 1 a hit is worth 20, while in mission 0 it is worth 10, as
        // backFromPlayRecordsTheScore shows.
        hit();
        assertEquals(1, get("hitCount"));
        assertEquals(20, get("score"));
        // A tap shoots as well.
        place(0, 81, 75);
        // KEY_NUM5 shoots as FIRE does.
        tap(Canvas.KEY_NUM5);
        await(() -> canvas.enemies[0].posY < -30 && canvas.fireIndex == 100);
        assertEquals(2, get("hitCount"));
    }

    @Test
    public void trailsCostLivesUntilGameOver() throws Exception {
        play(0);
        // Left of x 70, its trail steps (2, 4) a tick and passes (71, 75).
        place(0, 61, 55);
        // Both enemies share the spot, so both trails cross the cross-hairs until lives reach 0.
        place(1, 61, 55);
        await(() -> (Boolean) get("gameOver"));
        assertEquals(0, get("remainingLives"));
        // Once a frame has moved the stars after game over, frames show nothing else.
        int star = canvas.stars[0].getX();
        await(() -> canvas.stars[0].getX() != star);
        // Five frames, 40 ms apart, must all show no radar dot.
        for (int i = 0; i < 5; i++) {
            assertFalse(radarShows());
            Thread.sleep(40);
        }
    }

    @Test
    public void pauseStopsTheFleetAndStartResumes() throws Exception {
        play(0);
        // Pausing swaps the pause command for start; since the stars still move, frames keep
        // running while enemy 0 stays put.
        command("暂停");
        assertTrue(canvas.paused);
        assertEquals("[开始, 返回]", commands().toString());
        int x = canvas.enemies[0].posX;
        int star = canvas.stars[0].getX();
        await(() -> canvas.stars[0].getX() != star);
        assertEquals(x, canvas.enemies[0].posX);
        command("开始");
        assertFalse(canvas.paused);
        await(() -> canvas.enemies[0].posX != x);
    }

    @Test
    public void missionCompleteLeadsToTheNextBriefing() throws Exception {
        // Mission 2 has six enemies. With 11 hits set and the deadline moved into the past, the
        // canvas shows state 4 and then a new briefing at mission 0, the mission after 2 wrapping
        // round.
        play(2);
        assertEquals(6, canvas.fleetSize);
        set("hitCount", 11);
        canvas.deadlineMillis = System.currentTimeMillis() - 1;
        await(() -> canvas.state == 4);
        await(() -> canvas.state == 3);
        assertEquals(0, canvas.missionIndex);
        assertTrue(commands().contains("开始"));
    }

    @Test
    public void backFromPlayRecordsTheScore() throws Exception {
        play(0);
        hit();
        // Leaving play opens the scores screen with the new score ranked first and zero second.
        command("返回");
        assertEquals(1, canvas.state);
        assertEquals("最佳战绩  10分", canvas.bestText);
        assertEquals("二   0分", canvas.secondText);
    }

    @Test
    public void exitSavesTheScoresForTheNextLaunch() throws Exception {
        // The memory-backed MIDlet is ended first; user.home is pointed at an empty temporary
        // folder so the file store starts unseeded, and it is restored in finally.
        end();
        File home = Files.createTempDirectory("rms").toFile();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            launch("file");
            play(0);
            hit();
            command("返回");
            // The first back leaves play for the scores screen, and the second returns home.
            command("返回");
            // UP from entry 0 selects entry 2, whose FIRE ends the MIDlet.
            tap(key(Canvas.UP));
            tap(key(Canvas.FIRE));
            await(() -> !(MIDletBridge.getMIDletAccess().midlet instanceof SC));
            // Scores written on exit hold no leading zeros, unlike the six-digit seeds.
            assertEquals("10,0,0,0,0", String.join(",", records()));
            // The second launch reads the saved scores back.
            launch("file");
            assertEquals("最佳战绩  10分", canvas.bestText);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void resumeShowsTheCanvasAndResetsTheGame() throws Exception {
        play(0);
        hit();
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // A pause and restart, as the platform would do, zeroes score and hit count and makes the
        // canvas current again.
        ma.pauseApp();
        ma.startApp();
        assertEquals(0, get("score"));
        assertEquals(0, get("hitCount"));
        assertEquals(canvas, display().getCurrent());
    }

    @Test
    public void enemiesWrapBetweenMinus80And240() {
        // moveWrapBy2 steps 2 and only wraps once a value passes 240 or -80, so 240 gives 242
        // while 241 gives -80; moveWrap steps 1, so -80 gives -81.
        SnakeTask task = new SnakeTask(canvas);
        assertEquals(242, task.moveWrapBy2(240, 1));
        assertEquals(-80, task.moveWrapBy2(241, 1));
        assertEquals(240, task.moveWrapBy2(-81, 0));
        assertEquals(-80, task.moveWrap(241, 1));
        assertEquals(240, task.moveWrap(-81, 0));
        assertEquals(-81, task.moveWrap(-80, 0));
    }

    @Test
    public void shotHitsWithin15AcrossAnd6UpOrDown() throws Exception {
        play(2);
        command("暂停");
        // Checked in order, the first four lie one pixel outside the box; the fifth is on a corner.
        place(0, 97, 75);
        place(1, 65, 75);
        place(2, 81, 82);
        place(3, 81, 68);
        place(4, 96, 81);
        place(5, 200, 200);
        // Setting fireRequested directly shoots while paused, with no key involved.
        canvas.fireRequested = true;
        await(() -> canvas.fireIndex != 100);
        assertEquals(4, canvas.fireIndex);
        canvas.fireIndex = 100;
        // (66, 69) is 15 left and 6 up, the opposite corner, after fireIndex is reset to 100 so
        // the next hit shows.
        place(5, 66, 69);
        await(() -> canvas.fireIndex != 100);
        assertEquals(5, canvas.fireIndex);
    }

    @Test
    public void newScoreTakesItsRankAndTheFifthDropsOut() throws Exception {
        set("highScores", new int[] {50, 40, 30, 20, 10});
        set("score", 35);
        // 35 ranks after 40, so 30 and 20 each move down one place and 10 drops out.
        canvas.recordScore();
        assertEquals("[50, 40, 35, 30, 20]", java.util.Arrays.toString((int[]) get("highScores")));
    }

    @Test
    public void pendingKeyRepeatsEachTickUntilReleased() throws Exception {
        // The ticks are driven here, as a device without key repeats would have them.
        ((Timer) get("timer")).cancel();
        place(0, 100, 100);
        SnakeTask task = new SnakeTask(canvas);
        // Clearing a key that was never pending leaves NUM4 in place, so each run steps enemy 0 by
        // 6: 100, 106, 112.
        task.setPending(Canvas.KEY_NUM4);
        task.clearPending(Canvas.KEY_NUM6);
        task.run();
        task.run();
        assertEquals(112, canvas.enemies[0].posX);
        task.clearPending(Canvas.KEY_NUM4);
        task.run();
        assertEquals(112, canvas.enemies[0].posX);
    }

    @Test
    public void starRespawnsNearTheCentrePastItsBound() {
        // The Graphics is translated by (20, 20) so coordinates around the centre land inside the
        // 40 by 40 image, and each step gets its own seeded Random so the run repeats exactly.
        Star star = new Star(20, 20, 0, new Random(7));
        Graphics g = Image.createImage(40, 40).getGraphics();
        g.translate(20, 20);
        boolean respawned = false;
        for (int i = 0; i < 40; i++) {
            int before = Math.abs(star.getX()) + Math.abs(star.getY());
            star.moveAndDraw(g, new Random(i));
            assertTrue(Math.abs(star.getX()) < 20 && Math.abs(star.getY()) < 20);
            // A drop in the sum of |x| and |y| means the star was put back near the centre, within
            // 6 on each axis.
            if (Math.abs(star.getX()) + Math.abs(star.getY()) < before) {
                respawned = true;
                assertTrue(Math.abs(star.getX()) <= 6 && Math.abs(star.getY()) <= 6);
            }
        }
        assertTrue(respawned);
    }
}
