/*
 * Tests that the menu's top-five high score list keeps a new score in rank order, drops the lowest
 * score, and ignores a score below all five. One test plays two rounds in the emulator, restarts
 * the MIDlet and reads the stored list back. The other two tests seed the score array directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/** The top five, and the keeping of scores from the score and submit screens. */
public class TopScoreTest {
    /**
     * The score array can hold more than five slots: a new score waits in slot 5 before saving, so
     * only the first five are compared.
     */
    private static int[] topFive(PumpItUp app) {
        return Arrays.copyOf(app.menuCanvas.highScores, 5);
    }

    @Test
    public void scoresKeptByReplayAndBySubmitNoAreListedAfterARestart() throws Exception {
        // Deleting the emulator's stored data first means the restarted MIDlet can only list the
        // two scores from this run; the reverse order removes files before their folders.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (File store : suites == null ? new File[0] : suites) {
            Files.walk(store.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        PumpItUp app = Emulator.start("file");
        Emulator.toMenu();
        Emulator.startRound();
        Emulator.frames(150);
        Emulator.crash();
        int first = app.game.score;
        Emulator.press('*');
        Emulator.until(() -> app.game.state == 0 && app.display.getCurrent() == app.game, 10);
        Emulator.frames(50);
        Emulator.crash();
        int second = app.game.score;
        Emulator.press('#');
        assertTrue(Emulator.until(() -> PumpItUp.screenState == 13, 10));
        Emulator.press('#');
        Emulator.press('2', '5');
        Emulator.frames(1);

        PumpItUp again = Emulator.start("file");
        Emulator.toMenu();
        Emulator.press('8', '8', '8', '5');
        assertEquals(23, PumpItUp.screenState);
        // The second round runs 50 frames against 150, so its score is lower but still above zero.
        assertTrue(first > second && second > 0);
        // Slots that were never filled read 0.
        assertArrayEquals(new int[] {first, second, 0, 0, 0}, topFive(again));
    }

    @Test
    public void aScoreBelowAllFiveIsNotKept() throws Exception {
        PumpItUp app = Emulator.start("memory");
        Emulator.toMenu();
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, app.menuCanvas.highScores, 0, 5);
        Emulator.startRound();
        // Crashing at once scores below 100, the lowest seeded score.
        Emulator.crash();
        Emulator.press('*');
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, topFive(app));
    }

    @Test
    public void aNewScoreTakesItsPlaceAndTheLowestDropsOut() throws Exception {
        PumpItUp app = Emulator.start("memory");
        int[] scores = app.menuCanvas.highScores;
        String[] names = app.menuCanvas.initials;
        // The new 30 in slot 5 ties the old 30. Saving gives 50, 40, 30, 30, 20 and places the new
        // score in index 2, above the equal score, so the 10 drops out.
        System.arraycopy(new int[] {50, 40, 30, 20, 10, 30}, 0, scores, 0, 6);
        names[5] = "New";
        app.entryForm.save();
        assertArrayEquals(new int[] {50, 40, 30, 30, 20}, topFive(app));
        assertEquals("New", names[2]);
        assertEquals("D", names[4]);
    }
}
