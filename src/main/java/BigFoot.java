/*
 * Entry point of the application: on first start it creates the Screen canvas and shows it, then
 * passes every start, pause and destroy on to that canvas.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BigFoot extends MIDlet {

    public Display display;
    public Screen gameCanvas;
    public static int currentLanguage = 0;
    public static boolean exitToBrowser = false;

    public final void startApp() throws MIDletStateChangeException {
        // startApp runs again after each pause, so the canvas is built only on the first call and
        // later calls just resume it.
        if (gameCanvas == null) {
            display = Display.getDisplay(this);
            gameCanvas = new Screen(display, this);
            display.setCurrent(gameCanvas);
        }
        gameCanvas.resumeGame();
    }

    public final void pauseApp() {
        gameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        System.out.println(">destroyApp<");
        gameCanvas.saveProgress();
        try {
            if (exitToBrowser) {
                // Opens the address in the first entry of the localized keyMoreGamesUrl row; the
                // flag is cleared after a successful request so a repeated destroyApp does not
                // open it again.
                platformRequest(Localization.strings[Localization.keyMoreGamesUrl][0]);
                exitToBrowser = false;
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
