/*
 * Runs a one-screen fighting game on its own thread, with all state in static fields. runGame
 * loads 38 PNG images into frames, places the player and enemy from backImage's size, then calls
 * game. game draws each frame through the static graphics and reads the held key to move or
 * attack. It also walks the enemy in and updates both life values until heldKey is 8. keyPressed
 * and keyReleased run on the event thread and share keyCode and heldKey with the loop; runGame and
 * game read instance, graphics and backImage but do not assign them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static Graphics graphics;
    /**
     * Written by the key callbacks and read by the loop thread; keyCode is a one-shot press
     * consumed by the death wait, while heldKey stays set until any key is released.
     */
    public static volatile int keyCode;
    public static int heldKey;
    /**
     * Image n (1 to 38) is loaded from "/n.png" and stored at index n-1, which is why every draw
     * subtracts 1.
     */
    public static Image[] frames;
    public static Image backImage;
    public static int[] counters;
    public static int i;
    public static int w;
    public static int h;
    public static int rightFrame;
    public static int leftFrame;
    /**
     * 1 means facing right and 2 means facing left; it is 0 only until runGame sets it to 1.
     */
    public static int facing;
    public static int x;
    public static int y;
    public static int enemyX;
    public static int enemyAttackFrame;
    public static int enemyIdleFrame;
    public static int attackLeftFrame;
    public static int attackRightFrame;
    public static int enemyLife;
    public static int life;
    public static int jumpFrame;

    public static Random RNG;

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * game draws through graphics, then repaint plus serviceRepaints blocks until this paint has
     * run, giving one on-screen update per drawn frame.
     */
    public void paint(final Graphics graphics) {
        graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Any exception thrown by runGame ends the thread here without further action.
     */
    public void run() {
        try {
            runGame();
        } catch (final Exception e) {
        }
    }

    public void keyPressed(int keyCode) {
        GameScreen.keyCode = keyCode;
        GameScreen.heldKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        // Releasing any key clears heldKey, so with two keys down, letting go of either one stops
        // the held action.
        GameScreen.heldKey = 0;
    }

    /**
     * Each pass is one frame of about 50 ms: background, contact jump, death wait, regeneration,
     * input, enemy, life bars, then present; the exit test runs only after a full frame.
     */
    public static void game() throws Exception {
        do {
            // Redrawing the background and the ground strip at h-100 first erases the previous
            // frame's sprites.
            graphics.drawImage(frames[38-1], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frames[37-1], 0, h - 100, Graphics.TOP | Graphics.LEFT);

            // On contact, images 22 to 31 play at 50 ms each, about half a second, then the enemy
            // respawns at w+100 with full life; with w=240 and x=120, an enemy stopping at 155
            // triggers this on the next frame, since 160 > 155.
            if (x + 40 > enemyX) {
                i = 1;
                while (10 >= i) {
                    graphics.drawImage(frames[38-1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(frames[37-1], 0, h - 100, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(frames[jumpFrame-1], x, y, Graphics.TOP | Graphics.LEFT);
                    jumpFrame = jumpFrame + 1;
                    Thread.sleep(50);
                    GameScreen.instance.repaint();
                    GameScreen.instance.serviceRepaints();
                    i = i + 1;
                }
                jumpFrame = 22;
                enemyLife = 40;
                enemyX = w + 100;
            }
            // Once life drops below zero, this loop blocks the game thread until a key with code 8
            // is pressed; nothing else advances while it polls every 50 ms.
            if (life < 0) {
                graphics.drawImage(frames[1-1], x, y, Graphics.TOP | Graphics.LEFT);
                GameScreen.instance.repaint();
                GameScreen.instance.serviceRepaints();

                // wait for key code 8 before going on
                do {
                    // Reading and clearing together means a press made before the wait began is
                    // consumed on the first poll rather than lingering.
                    final int keyCode = GameScreen.keyCode;
                    GameScreen.keyCode = 0;
                    if (keyCode == 8) {
                        break;
                    }
                    Thread.sleep(50);
                } while (true);
            }
            // Life regenerates by 1 per frame and is capped at 40, which is also the full width in
            // pixels of its bar.
            life = life + 1;
            if (life > 40) {
                life = 40;
            }
            // The heldKey != 0 guard keeps 0 away from getGameAction, which rejects it as a key
            // code; one key maps to one action, so at most one of these direction branches runs
            // per frame.
            if (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.RIGHT) {
                // Starting from 19, this draws 20, 21, 19 and repeats; the left walk likewise
                // cycles 4, 5, 3.
                rightFrame = rightFrame + 1;
                x = x + 5;
                if (rightFrame > 21) {
                    rightFrame = 19;
                }
                graphics.drawImage(frames[rightFrame-1], x, y, Graphics.TOP | Graphics.LEFT);
                facing = 1;
            }
            if (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.LEFT) {
                leftFrame = leftFrame + 1;
                x = x - 5;
                if (leftFrame > 5) {
                    leftFrame = 3;
                }
                graphics.drawImage(frames[leftFrame-1], x, y, Graphics.TOP | Graphics.LEFT);
                facing = 2;
            }
            // Non-short-circuit & is used, so getGameAction still runs when facing does not match; the
            // result is the same either way.
            if (facing == 2 & ((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.FIRE) {
                graphics.drawImage(frames[attackLeftFrame-1], x, y, Graphics.TOP | Graphics.LEFT);
                // Attack frames alternate 16 and 17 facing left, and 32 and 33 facing right.
                attackLeftFrame = attackLeftFrame + 1;
                if (attackLeftFrame > 17) {
                    attackLeftFrame = 16;
                }
            }
            if (facing == 1 & (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.FIRE)) {
                graphics.drawImage(frames[attackRightFrame-1], x, y, Graphics.TOP | Graphics.LEFT);
                attackRightFrame = attackRightFrame + 1;
                if (attackRightFrame > 33) {
                    attackRightFrame = 32;
                }
            }
            
            if (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.UP) {
                // Up and down both draw image 36 and move y by 5 pixels without any bound.
                graphics.drawImage(frames[36-1], x, y, Graphics.TOP | Graphics.LEFT);
                y = y - 5;
            }
            if (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.DOWN) {
                graphics.drawImage(frames[36-1], x, y, Graphics.TOP | Graphics.LEFT);
                y = y + 5;
            }
            
            // Fire only damages the enemy while it is within range (enemyX < w - 40); hits of 5 from
            // 40 take enemyLife below zero on the ninth, at which point the enemy respawns off-screen.
            if (enemyX < w - 40 & (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == Canvas.FIRE)) {
                enemyLife = enemyLife - 5;
                if (enemyLife < 0) {
                    enemyLife = 40;
                    enemyX = w + 100;
                }
            }
            // With no key held, draw the standing frame facing the last direction: image 18 for
            // right (facing 1), image 2 for left (facing 2).
            if (((heldKey != 0) ? GameScreen.instance.getGameAction(heldKey) : 0) == 0) {
                if (facing == 1) {
                    graphics.drawImage(frames[18-1], x, y, Graphics.TOP | Graphics.LEFT);
                }
                if (facing == 2) {
                    graphics.drawImage(frames[2-1], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Enemy stops and attacks once enemyX < w - 80, draining 3 life per frame against 1
            // regenerated, a net loss of 2 per frame.
            if (enemyX < w - 80) {
                graphics.drawImage(frames[enemyAttackFrame-1], enemyX, h - 80, Graphics.TOP | Graphics.LEFT);
                enemyAttackFrame = enemyAttackFrame + 1;
                if (enemyAttackFrame > 17) {
                    enemyAttackFrame = 16;
                }
                life = life - 3;
            } else {
                graphics.drawImage(frames[enemyIdleFrame-1], enemyX, h - 80, Graphics.TOP | Graphics.LEFT);
                enemyIdleFrame = enemyIdleFrame + 1;
                if (enemyIdleFrame > 5) {
                    enemyIdleFrame = 2;
                }
                // The enemy walks 5 px per frame from w+100; after 29 steps it is at w-45, inside
                // fire range, and after 37 it is at w-85, where it attacks on the next frame.
                enemyX = enemyX - 5;
            }
            graphics.setColor(255, 0, 0);
            // Bar widths equal enemyLife and life in pixels.
            graphics.fillRect(enemyX, h - 90, enemyLife, 5);
            graphics.fillRect(x, y - 10, life, 5);
            GameScreen.instance.repaint();
            GameScreen.instance.serviceRepaints();
            Thread.sleep(50);
        } while (heldKey != 8);
    }

    public static void runGame() throws Exception {
        RNG = new Random();
        counters = new int[25];

        keyCode = 0;
        heldKey = 0;
        frames = new Image[38];
        counters[0] = 0;
        // placeholder frames until the real images are loaded
        do {
        	// Each slot gets a 1x1 image so every index holds an image before the real loading
        	// loop runs.
        	frames[counters[0]] = Image.createImage(1, 1);
        	counters[0] = counters[0] + 1;
        } while (counters[0] <= 37);

        i = 0;
        w = 0;
        h = 0;
        rightFrame = 0;
        leftFrame = 0;
        facing = 0;
        x = 0;
        y = 0;
        enemyX = 0;
        enemyAttackFrame = 0;
        enemyIdleFrame = 0;
        attackLeftFrame = 0;
        attackRightFrame = 0;
        jumpFrame = 0;
        enemyLife = 0;
        life = 0;
        i = 1;
        while (38 >= i) {
            // Loading stops at the first image that createImage cannot produce, since the
            // exception propagates to run.
            frames[i - 1] = Image.createImage("/" + i + ".png");
            GameScreen.instance.repaint();
            GameScreen.instance.serviceRepaints();
            i = i + 1;
        }
        // Layout follows backImage's size: with w=240 and h=320, the player starts at x=120 and
        // y=240, and the enemy at 340, off the right edge.
        w = backImage.getWidth();
        h = backImage.getHeight();
        rightFrame = 19;
        leftFrame = 3;
        facing = 1;
        y = h - 80;
        x = w / 2;
        enemyX = w + 100;
        enemyAttackFrame = 16;
        enemyIdleFrame = 2;
        attackLeftFrame = 16;
        attackRightFrame = 32;
        enemyLife = 40;
        life = 40;
        jumpFrame = 22;
        // game returns only after a frame ends with heldKey equal to 8, and the app is then
        // destroyed.
        game();
        GameMidlet.instance.destroyApp(true);
    }
}
