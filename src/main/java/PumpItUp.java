import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. It builds the menu canvas, the game canvas and what they share, shows the menu canvas
 * at state 0, and drives the shown canvas ten frames a second: every screen advances on paint.
 */
public final class PumpItUp extends MIDlet implements Runnable {
    /** The menu canvas's screen; GameCanvas2 sets it before it hands the display back. */
    static int screenState;
    int width;
    int height;
    Display display;
    GameCanvas menuCanvas;
    GameCanvas2 game;
    SpriteRenderer textRenderer;
    /** 0 while sound is on, 1 while it is off. */
    int soundOn;
    /** The intro and menu music. */
    Player player;
    /** The round music, picked by tempo. */
    Player slowMusic;
    Player mediumMusic;
    Player fastMusic;
    VolumeControl musicVolume;
    VolumeControl introVolume;
    VolumeControl menuVolume;
    ScoreStore recordStore;
    EntryForm entryForm;
    ScoreForm scoreForm;
    private volatile boolean running;

    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // Both canvases read the size in their constructors, and draw their own soft-key labels.
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Full-screen mode is set first, so the size read below is the whole display and not the
        // area left beside the soft-key labels.
        screen.setFullScreenMode(true);
        width = screen.getWidth();
        height = screen.getHeight();
        textRenderer = new SpriteRenderer();
        menuCanvas = new GameCanvas(this);
        menuCanvas.setFullScreenMode(true);
        game = new GameCanvas2(this);
        game.setFullScreenMode(true);
        // This must come after menuCanvas, because the store's constructor loads the saved table
        // straight into its arrays.
        recordStore = new ScoreStore(this);
        entryForm = new EntryForm(this);
        scoreForm = new ScoreForm(this);
        // If any tune fails to load, the start is aborted.
        try {
            player = music("/menu.mid");
            slowMusic = music("/slow.mid");
            mediumMusic = music("/medium.mid");
            fastMusic = music("/fast.mid");
        } catch (Exception exception) {
            throw new MIDletStateChangeException(exception.toString());
        }
        // The intro and the menu play the same player, so they share its control.
        introVolume = (VolumeControl) player.getControl("VolumeControl");
        menuVolume = introVolume;
        musicVolume = (VolumeControl) slowMusic.getControl("VolumeControl");
        // The state is set before the menu canvas shows, so its first paint already has state 0.
        screenState = 0;
        display.setCurrent(menuCanvas);
        // This is set before the thread starts; otherwise its loop would end at once.
        running = true;
        new Thread(this).start();
    }

    private Player music(String resource) throws Exception {
        Player music = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
        music.realize();
        // A loop count of -1 repeats the tune until it is stopped.
        music.setLoopCount(-1);
        return music;
    }

    public void run() {
        while (running) {
            // Only the two canvases get frames, so nothing advances while a form is shown.
            Displayable shown = display.getCurrent();
            if (shown == menuCanvas) {
                menuCanvas.refresh();
            } else if (shown == game) {
                game.repaint();
            }
            try {
                // A 100 ms sleep gives at most ten frames a second, and the work done in a frame
                // makes it longer.
                Thread.sleep(100);
            } catch (InterruptedException exception) {
            }
        }
    }

    protected void pauseApp() {
    }

    /** Stops the frame loop and the music. */
    protected void destroyApp(boolean unconditional) {
        // The field is volatile, so the loop sees this within one sleep and ends.
        running = false;
        Player[] music = {player, slowMusic, mediumMusic, fastMusic};
        for (int i = 0; i < music.length; i++) {
            music[i].close();
        }
    }
}
