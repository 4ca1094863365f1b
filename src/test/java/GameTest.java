/*
 * Drives the game through MicroEmulator running headless in this JVM, sending key presses and
 * releases to the display and checking GameScreen's static fields and back image while frames run.
 * Before every test a fresh game starts, and after it the game is ended by holding key code 8
 * unless it has already ended. changes polls a value until a condition holds and returns the
 * distinct deltas it saw, and assertSteps checks those deltas are whole steps. waitFor and hold
 * build on changes to trace walking, firing, the enemy's approach and attack, defeat and the wait
 * after it.
 */
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Each test plays a game that MicroEmulator starts headless in this JVM, with keys sent as the host delivers them. */
public class GameTest {
    /**
     * The negative values are the codes the host sends for the arrows and select; KEY_1 is the
     * character code of '1', and KEY_8 is the raw key code 8.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, KEY_1 = 49, KEY_8 = 8;

    @Before
    public void start() {
        // jumpFrame is static and still holds 22 from the previous test, so without this reset the
        // wait below would pass before the new game runs.
        GameScreen.jumpFrame = 0;
        // The tests read and write GameScreen's static fields directly, so the game must run on
        // the same classes the test loaded.
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        waitFor("the game to start", () -> GameScreen.jumpFrame == 22);
    }

    @After
    public void quit() {
        GameMidlet game = GameMidlet.instance;
        // holdingKeyCode8EndsTheGame ends the game itself, so the second quit after it finds the
        // game no longer current and does nothing.
        if (MIDletBridge.getCurrentMIDlet() == game) {
            // The key is pressed and never released, since holding key code 8 ends the game.
            press(KEY_8);
            waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        }
    }

    private static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    private static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    private static void waitFor(String what, BooleanSupplier state) {
        // A constant value means no change is ever recorded; only the condition and the timeout
        // matter.
        changes(() -> 0, what, state);
    }

    /** Polls until the state holds, with a generous timeout; returns each change of the value seen between polls. */
    private static Set<Integer> changes(IntSupplier value, String what, BooleanSupplier state) {
        Set<Integer> changes = new TreeSet<>();
        int last = value.getAsInt();
        // The condition is tested before the value is read, so a change that arrives together with
        // the condition holding is not recorded; the 30-second limit counts from before the first
        // poll.
        for (long end = System.currentTimeMillis() + 30000; !state.getAsBoolean(); ) {
            int now = value.getAsInt();
            if (now != last) {
                // Deltas go into a sorted set, so repeats collapse: steps of 5, 5 and 10 give [5,
                // 10].
                changes.add(now - last);
                last = now;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A 1 ms poll can miss frames, which is why assertSteps accepts multiples of a
                // step.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return changes;
    }

    /** Each change seen is a whole number of steps in the step's direction, single steps among them. */
    private static void assertSteps(int step, Set<Integer> changes) {
        assertTrue(changes.toString(), changes.contains(step));
        for (int change : changes) {
            // Zero and the wrong sign both fail the quotient test: with step -5, a change of -10
            // gives 2 with remainder 0 and passes, while 5 gives -1 and 3 gives 0.
            assertTrue(changes.toString(), change / step > 0 && change % step == 0);
        }
    }

    /** Holds the key until the value has moved 20, putting each value of the counter seen into counted. */
    private static Set<Integer> hold(int keyCode, IntSupplier value, IntSupplier counter, Set<Integer> counted) {
        int start = value.getAsInt();
        press(keyCode);
        Set<Integer> changes = changes(value, "a move of 20", () -> {
            // The counter is read on every poll, including the one that ends the hold.
            counted.add(counter.getAsInt());
            // The distance is taken either way, so the same helper serves for left, up and the
            // enemy's leftward walk.
            return Math.abs(value.getAsInt() - start) >= 20;
        });
        release(keyCode);
        return changes;
    }

    /** Walks left until the player is out of reach of the enemy, which stops at its first step below w - 80. */
    private static void walkOutOfReach() {
        press(LEFT);
        // With w = 176 the enemy stops at 91, so the player's right edge x + 40 must be left of
        // that: x below 51, starting from 88.
        waitFor("the player to walk out of reach", () -> GameScreen.x + 40 < GameScreen.w - 85);
        release(LEFT);
    }

    private static Image marker(int rgb) {
        // 40 by 40 is the size of the player frames, so a marker covers the sprite exactly.
        Image image = Image.createImage(40, 40);
        Graphics graphics = image.getGraphics();
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 40, 40);
        return image;
    }

    private static int playerColour() {
        int[] pixel = new int[1];
        // Samples the centre of the 40-pixel sprite; the mask drops the alpha byte that getRGB
        // returns.
        GameScreen.backImage.getRGB(pixel, 0, 1, GameScreen.x + 20, GameScreen.y + 20, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void theMidletStartsTheGameOnAFullScreenCanvas() {
        assertSame(GameScreen.instance, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        assertEquals(176, GameScreen.w);
        assertEquals(220, GameScreen.h);
        assertEquals(GameScreen.w / 2, GameScreen.x);
        assertEquals(GameScreen.h - 80, GameScreen.y);
        assertEquals(40, GameScreen.life);
        waitFor("the enemy to walk in", () -> GameScreen.enemyX < GameScreen.w + 100);
        // The enemy steps by 5 from w + 100 = 276, so its position stays 1 modulo 5.
        assertEquals((GameScreen.w + 100) % 5, GameScreen.enemyX % 5);
        for (int n = 1; n <= 38; n++) {
            Image frame = GameScreen.frames[n - 1];
            // Frame n is stored at index n - 1: frames 1 to 36 are 40 by 40, frame 37 is 240 by
            // 100 and frame 38 is 240 by 320.
            assertEquals(n + ".png", n >= 37 ? 240 : 40, frame.getWidth());
            assertEquals(n + ".png", n == 38 ? 320 : n == 37 ? 100 : 40, frame.getHeight());
        }
    }

    @Test
    public void arrowsWalkAndTheStandingFrameFacesTheLastWay() {
        // Frames 18 and 2 become solid markers so the standing frame can be told apart by colour
        // alone.
        GameScreen.frames[18 - 1] = marker(0xff0000);
        GameScreen.frames[2 - 1] = marker(0x0000ff);
        Set<Integer> rightFrames = new TreeSet<>();
        assertSteps(5, hold(RIGHT, () -> GameScreen.x, () -> GameScreen.rightFrame, rightFrames));
        assertEquals(1, GameScreen.facing);
        // Holding right shows frames 19 to 21, just past standing frame 18; holding left shows 3
        // to 5, just past frame 2.
        assertEquals("[19, 20, 21]", rightFrames.toString());
        // After release the drawn player turns red, so frame 18 is the standing frame for facing
        // 1.
        waitFor("the right standing frame", () -> playerColour() == 0xff0000);

        Set<Integer> leftFrames = new TreeSet<>();
        assertSteps(-5, hold(LEFT, () -> GameScreen.x, () -> GameScreen.leftFrame, leftFrames));
        assertEquals(2, GameScreen.facing);
        assertEquals("[3, 4, 5]", leftFrames.toString());
        waitFor("the left standing frame", () -> playerColour() == 0x0000ff);
    }

    @Test
    public void upAndDownMoveTheYCoordinate() {
        Set<Integer> unused = new TreeSet<>();
        assertSteps(-5, hold(UP, () -> GameScreen.y, () -> 0, unused));
        assertSteps(5, hold(DOWN, () -> GameScreen.y, () -> 0, unused));
    }

    @Test
    public void fireCyclesTheFacingsAttackAndHurtsTheEnemyOnlyInRange() {
        Set<Integer> rightFrames = new TreeSet<>();
        // The enemy's walk of 20 only times the hold; the attack frames seen are what matter.
        hold(SELECT, () -> GameScreen.enemyX, () -> GameScreen.attackRightFrame, rightFrames);
        assertEquals("[32, 33]", rightFrames.toString());

        walkOutOfReach();
        Set<Integer> leftFrames = new TreeSet<>();
        Set<Integer> health = new TreeSet<>();
        press(SELECT);
        // SELECT stays held to the end of the test, so firing goes on until the enemy is beaten.
        waitFor("the enemy to be beaten", () -> {
            leftFrames.add(GameScreen.attackLeftFrame);
            int enemyX = GameScreen.enemyX;
            int enemyLife = GameScreen.enemyLife;
            // With the player out of reach, only an enemy closer than w - 40 = 136 may lose life;
            // 40 means unhurt.
            assertTrue("hurt out of range", enemyX < GameScreen.w - 40 || enemyLife == 40);
            health.add(enemyLife);
            // Done once life has reached 0 and the enemy has been sent past the right edge.
            return health.contains(0) && enemyX > GameScreen.w;
        });
        assertEquals("[16, 17]", leftFrames.toString());
        // Every level from 40 down to 0 is seen, so life falls by 5 a hit.
        assertEquals("[0, 5, 10, 15, 20, 25, 30, 35, 40]", health.toString());
        assertEquals(40, GameScreen.enemyLife);
    }

    @Test
    public void theEnemyWalksInStopsAndDrainsLife() {
        walkOutOfReach();
        // Polling ends at the first reading below w - 80, and each move seen is a whole multiple
        // of -5.
        assertSteps(-5, changes(() -> GameScreen.enemyX, "the enemy's attack", () -> GameScreen.enemyX < GameScreen.w - 80));
        // The enemy's position is checked only after defeat, so the check below also shows it
        // stayed put while draining life.
        Set<Integer> lifeChanges = changes(() -> GameScreen.life, "defeat", () -> GameScreen.life < 0);
        // stopped at its first step below w - 80 from w + 100
        assertEquals(GameScreen.w - 85, GameScreen.enemyX);
        // 3 taken and 1 regenerated a frame, from 40 capped: 37, 35, ... 1, -1
        assertTrue(lifeChanges.toString(), lifeChanges.contains(-2) && !lifeChanges.contains(-1));
        assertEquals(-1, GameScreen.life);
    }

    @Test
    public void reachingThePlayerPlaysTheAnimationAndSendsTheEnemyBack() {
        Set<Integer> jumpFrames = new TreeSet<>();
        Set<Integer> health = new TreeSet<>();
        // A one-element array lets the lambda store the contact position.
        int[] contactAt = {0};
        press(SELECT);
        waitFor("the animation to end", () -> {
            health.add(GameScreen.enemyLife);
            int jumpFrame = GameScreen.jumpFrame;
            // add is true only for a frame not seen before, so a size of 1 marks the first frame
            // other than 22, which is when contact happens.
            if (jumpFrame != 22 && jumpFrames.add(jumpFrame) && jumpFrames.size() == 1) {
                contactAt[0] = GameScreen.enemyX;
            }
            // Done at a 22 that follows the animation, not at the 22 it started on.
            return jumpFrame == 22 && !jumpFrames.isEmpty();
        });
        // the enemy's first step below the player's right edge, x + 40 = 128
        assertEquals(126, contactAt[0]);
        assertEquals("[23, 24, 25, 26, 27, 28, 29, 30, 31, 32]", jumpFrames.toString());
        // At 131 the enemy is inside 136 but not yet below 128, so exactly one hit lands before
        // contact.
        assertTrue("hit once in range before contact", health.contains(35));
        assertEquals(40, GameScreen.enemyLife);
        // Contact also sends the enemy past the right edge with full life.
        assertTrue(GameScreen.enemyX > GameScreen.w);
    }

    @Test
    public void afterDefeatAPressOfKeyCode8LetsTheGameGoOn() {
        walkOutOfReach();
        waitFor("defeat", () -> GameScreen.life < 0);
        // only the wait after defeat clears the last key code
        press(KEY_1);
        release(KEY_1);
        // Key 1 is not key code 8, so the game keeps waiting and resets keyCode to 0, which shows
        // the wait has begun.
        waitFor("the wait for key code 8", () -> GameScreen.keyCode == 0);
        int life = GameScreen.life;
        press(KEY_8);
        release(KEY_8);
        // A change of life after key code 8 shows the frames are running again.
        waitFor("the frame loop to go on", () -> GameScreen.life != life);
    }

    @Test
    public void holdingKeyCode8EndsTheGame() {
        // The game must still be current, or quit would skip ending it.
        assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
        quit();
    }
}
