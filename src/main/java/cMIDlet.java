/*
 * Connects the platform life cycle to the game. The first startApp builds GameScreen, makes it
 * full screen, shows it and runs it on its own thread; later calls only show it again and refresh
 * it. pauseApp and destroyApp forward to GameScreen's static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen, shows it and starts its thread, and hands the
 * application manager's pause and destroy on to GameScreen.
 */
public final class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    private GameScreen screen;
    private boolean destroyed;

    public cMIDlet() {
        instance = this;
    }

    public final void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            // Full screen before it is shown: the splash is drawn only once, on the first paint
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.refreshScreen();
        }
    }

    public final void pauseApp() {
        GameScreen.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        // The destroyed flag makes destroyApp run once; any later call returns at once.
        if (destroyed) return;
        destroyed = true;
        GameScreen.stopMusic();
        GameScreen.screenState = -1;
        notifyDestroyed();
    }
}
