/*
 * Starts the game: startApp builds the GameScreen canvas, gives it an off-screen image of the
 * canvas's size along with that image's Graphics, shows the canvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
    }

    public void startApp() {
        GameScreen.instance = new GameScreen();
        // The canvas has to exist first because the image takes its width and height.
        GameScreen.backImage = Image.createImage(GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
        GameScreen.graphics = GameScreen.backImage.getGraphics();
        Display.getDisplay(this).setCurrent(GameScreen.instance);
        new Thread(GameScreen.instance).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
