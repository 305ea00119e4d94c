/*
 * Launches the MIDlet with in-memory record stores and plays the launch screens by key code, where
 * the chars '*', '#' and '5' equal MIDP's KEY_STAR, KEY_POUND and KEY_NUM5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The launch: loading bar, sound question, intro picture, main menu. */
public class LaunchTest {
    @Test
    public void yesTurnsSoundOnAndSelectOnTheIntroOpensTheMenu() throws Exception {
        PumpItUp app = Emulator.start("memory");
        // The question takes no answer while the bar is filling.
        Emulator.press('*');
        assertEquals(0, PumpItUp.screenState);
        // Thirty frames, the same count Emulator.toMenu waits, pass before the question takes a
        // key.
        Emulator.frames(30);
        Emulator.press('*');
        assertEquals(1, PumpItUp.screenState);
        assertEquals(0, app.soundOn);
        assertEquals("Sound On", app.menuCanvas.menuItems[2]);
        Emulator.press('5');
        // The state is read one frame after the press's own frame.
        Emulator.frames(1);
        assertEquals(2, PumpItUp.screenState);
    }

    @Test
    public void noTurnsSoundOffAtLevelZero() throws Exception {
        PumpItUp app = Emulator.start("memory");
        Emulator.frames(30);
        Emulator.press('#');
        assertEquals(1, PumpItUp.screenState);
        assertEquals(1, app.soundOn);
        assertEquals("Sound Off", app.menuCanvas.menuItems[2]);
        assertEquals(0, Emulator.get(app.menuCanvas, "soundLevel"));
    }
}
