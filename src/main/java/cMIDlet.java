/*
 * MIDlet entry point that builds the single Game at construction and forwards start, pause and
 * destroy calls to it, reporting destruction afterwards.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static long seed = 305419896L;
    static cMIDlet instance;
    static Game game;

    public cMIDlet() {
        instance = this;
        game = new Game();
    }

    public final void startApp() {
        game.start();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        game.destroy();
        this.notifyDestroyed();
    }
}
