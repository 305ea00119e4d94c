/*
 * Each test starts a fresh MIDlet and stops on the main menu's first row. It then presses keys and
 * either reads the menu canvas's private fields by reflection or samples the painted screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu: rows, sound, text pages, exit. */
public class MenuTest {
    private PumpItUp app;

    @Before
    public void toMenu() throws Exception {
        app = Emulator.start("memory");
        Emulator.toMenu();
    }

    @Test
    public void upAndDownWrapOverTheSevenRows() throws Exception {
        // Up from row 0 wraps to row 6. Two downs then go from 6 to 0 and on to 1.
        Emulator.press('2');
        assertEquals(6, Emulator.get(app.menuCanvas, "menuSelection"));
        Emulator.press('8', '8');
        assertEquals(1, Emulator.get(app.menuCanvas, "menuSelection"));
    }

    @Test
    public void soundRowTogglesAndSetsTheLevelWithinZeroToFour() throws Exception {
        Emulator.press('8', '8', '5');
        assertEquals("Sound Off", app.menuCanvas.menuItems[2]);
        assertEquals(1, app.soundOn);
        Emulator.press('5');
        assertEquals("Sound On", app.menuCanvas.menuItems[2]);
        assertEquals(0, app.soundOn);
        Emulator.press('6');
        assertEquals(4, Emulator.get(app.menuCanvas, "soundLevel"));
        // Five presses of '4' from level 4 end at 0, not below it. Two presses of '6' then climb
        // to 2.
        Emulator.press('4', '4', '4', '4', '4');
        assertEquals(0, Emulator.get(app.menuCanvas, "soundLevel"));
        Emulator.press('6', '6');
        assertEquals(2, Emulator.get(app.menuCanvas, "soundLevel"));
    }

    @Test
    public void instructionsAndAboutPageAndReturn() throws Exception {
        Emulator.press('8', '5');
        assertEquals(21, PumpItUp.screenState);
        Emulator.press('8', '8');
        assertEquals(2, Emulator.get(app.menuCanvas, "pageIndex"));
        Emulator.press('2');
        assertEquals(1, Emulator.get(app.menuCanvas, "pageIndex"));
        Emulator.press('#');
        assertEquals(2, PumpItUp.screenState);
        Emulator.press('8', '8', '8', '8', '5', '8');
        // The second text screen opens at state 25, and after one '8' its pageIndex reads 2.
        assertEquals(25, PumpItUp.screenState);
        assertEquals(2, Emulator.get(app.menuCanvas, "pageIndex"));
        Emulator.press('#');
        assertEquals(2, PumpItUp.screenState);
    }

    @Test
    public void menuRowsAreReadable() throws Exception {
        BufferedImage screen = Emulator.screen();
        // Row 1 (Instructions) is a yellow bar from y=123 to 139 in the middle of the screen:
        // the text on it is dark.
        int dark = 0;
        for (int x = 70; x < 170; x++) {
            for (int y = 125; y < 137; y++) {
                // A pixel counts as dark when its red and its blue are both below 0x40, which
                // rules out the yellow bar's own strong red. The loops sample 100 by 12 pixels,
                // and more than 40 of them must be dark.
                if ((screen.getRGB(x, y) & 0xff) < 0x40 && (screen.getRGB(x, y) >> 16 & 0xff) < 0x40) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 40);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Up from row 0 wraps to row 6, and '5' there ends the MIDlet. The private running flag is
        // read to confirm the frame loop was told to stop.
        Emulator.press('2', '5');
        Emulator.frames(1);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        assertEquals(false, Emulator.get(app, "running"));
    }
}
