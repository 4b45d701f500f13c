/*
 * Starts the game: the constructor builds the GameCanvas, and each startApp shows it and raises
 * startCount, a counter GameCanvas also raises when a mission starts from the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SC extends MIDlet {
    private Display display;
    private GameCanvas canvas;
    int startCount = 0;

    public SC() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        System.out.println("all: " + Runtime.getRuntime().totalMemory());
        System.out.println("in: " + Runtime.getRuntime().freeMemory());
        display.setCurrent(canvas);
        canvas.repaint();
        // Once startCount is above 1, as on a later startApp, the game is reset.
        startCount++;
        if (startCount > 1) {
            canvas.resetGame();
        }
    }

    /**
     * Used by the canvas exit menu item; notifyDestroyed tells the platform the MIDlet has ended.
     */
    public void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        System.out.println("out: " + Runtime.getRuntime().freeMemory());
    }
}
