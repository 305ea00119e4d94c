/*
 * Each test launches the MIDlet, reaches the main menu and starts a round, so the game canvas is
 * shown at state 0. The tests steer GameCanvas2 through its private fields. Arrays are written in
 * place and scalars are set through Emulator.set, both on the event thread between two paints.
 * Results are read back by reflection after a counted number of frames. The tests cover gauges and
 * score, tempo steps with their music players, pause, the in-game menu and replay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The round, its pause and in-game menu, the score screen, and the rules the round rests on. */
public class RoundTest {
    private PumpItUp app;
    private GameCanvas2 game;

    @Before
    public void startRound() throws Exception {
        app = Emulator.start("memory");
        game = app.game;
        Emulator.toMenu();
        Emulator.startRound();
    }

    /**
     * Field.get hands back the game's own array, so a write into it changes the running round.
     */
    private int[] lanes(String name) throws Exception {
        return (int[]) Emulator.get(game, name);
    }

    @Test
    public void roundRunsUntilAFullGaugeThenShowsTheScoreScreen() throws Exception {
        assertSame(game, app.display.getCurrent());
        assertTrue(Emulator.until(() -> game.state == 2, 3000));
        int full = 0;
        for (int gauge : lanes("laneGauge")) {
            full = Math.max(full, gauge);
        }
        assertTrue(full >= 30);
        assertEquals(1, Emulator.get(game, "popupState"));
        // The score is the frame count rounded down to tens: a count of 457 gives 450.
        assertEquals((Integer) Emulator.get(game, "frameCount") / 10 * 10, game.score);
    }

    @Test
    public void heldKeyLowersOnlyItsLaneAndReleaseStopsIt() throws Exception {
        int[] gauge = lanes("laneGauge");
        Emulator.onEventThread(() -> gauge[7] = gauge[8] = gauge[9] = 20);
        // The key is pressed with no release, so it stays held through the three frames.
        Emulator.display().keyPressed('8');
        Emulator.frames(3);
        assertTrue(gauge[8] <= 12);
        assertTrue(gauge[7] >= 20 && gauge[9] >= 20);
        Emulator.display().keyReleased('8');
        Emulator.frames(1);
        int released = gauge[8];
        // After release, the lane's gauge must not drop below its value at the moment of release.
        Emulator.frames(5);
        assertTrue(gauge[8] >= released);
    }

    @Test
    public void everyTwoHundredFramesTheTempoFallsAndALaneJoins() throws Exception {
        // The count is set one short of 200 so that the next frame crosses that step.
        Emulator.set(game, "frameCount", 199);
        Emulator.frames(1);
        assertEquals(6, Emulator.get(game, "tempo"));
        assertEquals(1, lanes("laneActive")[6]);
        assertEquals(0, lanes("laneActive")[5]);
    }

    @Test
    public void eachTempoDropStopsTheMusicBeforeIt() throws Exception {
        // Frame counts of 599 and 999, with tempos 5 and 3, put each tempo drop within two frames.
        // The player that was playing before each drop must then be stopped.
        Emulator.set(game, "frameCount", 599);
        Emulator.set(game, "tempo", 5);
        Emulator.frames(2);
        assertEquals(Player.STARTED, app.mediumMusic.getState());
        assertNotEquals(Player.STARTED, app.slowMusic.getState());
        Emulator.set(game, "frameCount", 999);
        Emulator.set(game, "tempo", 3);
        Emulator.frames(2);
        assertEquals(Player.STARTED, app.fastMusic.getState());
        assertNotEquals(Player.STARTED, app.mediumMusic.getState());
    }

    @Test
    public void crashPopupAtTempoZeroPaints() throws Exception {
        // At tempo 0 the coach's lane 0 gauge rises too.
        Emulator.set(game, "tempo", 0);
        int[] gauge = lanes("laneGauge");
        Throwable[] thrown = new Throwable[1];
        // The gauges are set and the canvas is painted to an off-screen image in one event-thread
        // call. Any Throwable is kept, so a failing paint fails the test instead of dying unseen
        // on the event thread.
        Emulator.onEventThread(() -> {
            gauge[0] = gauge[9] = 30;
            Graphics graphics = Image.createImage(app.width, app.height).getGraphics();
            try {
                game.paint(graphics);
            } catch (Throwable throwable) {
                thrown[0] = throwable;
            }
        });
        assertEquals(2, Emulator.get(game, "popupState"));
        assertNull(thrown[0]);
    }

    @Test
    public void hashPausesAndResumes() throws Exception {
        Emulator.press('#');
        assertTrue(game.paused);
        Object frame = Emulator.get(game, "frameCount");
        // Ten frames while paused must leave the frame count unchanged.
        Emulator.frames(10);
        assertEquals(frame, Emulator.get(game, "frameCount"));
        Emulator.press('#');
        Emulator.frames(5);
        assertFalse(game.paused);
        assertTrue((Integer) Emulator.get(game, "frameCount") > (Integer) frame);
    }

    @Test
    public void inGameMenuContinuesGoesToTheMenuAndBackStartsAnewAndExits() throws Exception {
        Emulator.press('*');
        assertEquals(1, game.state);
        Emulator.press('5');
        assertEquals(0, game.state);
        // Resuming leaves no row lit: the first move down lights Continue.
        Emulator.press('*', '8', '8', '8', '5');
        assertSame(app.menuCanvas, app.display.getCurrent());
        assertEquals(2, PumpItUp.screenState);
        assertEquals("Continue", app.menuCanvas.menuItems[0]);
        Emulator.press('5');
        assertSame(game, app.display.getCurrent());
        assertEquals(0, game.state);
        // Sprites are still present after returning to the round through the menu's Continue row.
        assertNotNull(Emulator.get(game, "sprites"));
        Emulator.frames(20);
        Emulator.press('*', '8', '8', '5');
        assertTrue(Emulator.until(() -> game.state == 0 && app.display.getCurrent() == game, 10));
        // A count below 5 shows the round restarted instead of carrying on from the 20 frames
        // before.
        assertTrue((Integer) Emulator.get(game, "frameCount") < 5);
        Emulator.press('*', '2', '5');
        // Two frames are given for the MIDlet to end after the exit row is chosen.
        Emulator.frames(2);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void continueFromTheMenuKeepsSoundOff() throws Exception {
        Emulator.press('*', '8', '8', '5', '8', '8', '5');
        assertEquals("Sound Off", app.menuCanvas.menuItems[2]);
        Emulator.press('2', '2', '5');
        assertSame(game, app.display.getCurrent());
        assertEquals(1, app.soundOn);
        Emulator.press('*', '8', '8', '8', '5');
        Emulator.frames(2);
        assertEquals(2, PumpItUp.screenState);
        // Back on the main menu with sound off, the menu player stays unstarted.
        assertNotEquals(Player.STARTED, app.player.getState());
    }

    @Test
    public void replayKeepsTheScoreAndStartsANewRound() throws Exception {
        // A hundred frames first make the score above zero by the time the gauge is filled.
        Emulator.frames(100);
        Emulator.crash();
        int score = game.score;
        assertTrue(score > 0);
        Emulator.press('*');
        // '*' on the score screen records the score in the top slot and starts a new round.
        assertEquals(score, app.menuCanvas.highScores[0]);
        assertTrue(Emulator.until(() -> game.state == 0 && app.display.getCurrent() == game, 10));
        assertTrue((Integer) Emulator.get(game, "frameCount") < 5);
    }
}
