/*
 * Tests the scorecard and score submission against a score server started once per class as a
 * separate Java process. It runs stubs/ScoreServer.java with stubs/scores.txt on a free port. The
 * JVM's HTTP proxy properties point at that port, so plain java.net HTTP requests reach it
 * whatever host they name. Tests walk the Global Scorecard, the submit path through EntryForm and
 * ScoreForm into the ranking, a reply with no rank line, and the empty ranking shown once the
 * server is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Submitting a score and the global scorecard against the score server's stand-in, and the ranking rules. */
public class ScorecardTest {
    private static Process server;
    private PumpItUp app;

    private static int freePort() throws Exception {
        // Binding port 0 asks the OS for a free port. The socket is closed again before the server
        // takes that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        int port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java", String.valueOf(port), "stubs/scores.txt").redirectErrorStream(true).start();
        // Blocks until the process prints its first line, with error output included, so no test
        // runs before the server has begun writing.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    @Before
    public void toMenu() throws Exception {
        app = Emulator.start("memory");
        Emulator.toMenu();
    }

    private String row(StringBuffer[] column, int index) {
        return column[index].toString();
    }

    @Test
    public void scorecardShowsTheRankLineAndFiveRowsAndScrollsWithinBounds() throws Exception {
        // Set directly, so the request carries a name and email without going through the form.
        app.entryForm.userInfo = new String[] {"Ines", "ines@example.com"};
        Emulator.press('8', '8', '8', '8', '5');
        assertEquals(24, PumpItUp.screenState);
        // '*' on state 24 fetches the ranking and shows it at state 255.
        Emulator.press('*');
        assertEquals(255, PumpItUp.screenState);
        assertEquals("YOUR RANK IS 3", Emulator.get(app.menuCanvas, "rankMessage"));
        StringBuffer[] names = (StringBuffer[]) Emulator.get(app.menuCanvas, "rankNames");
        StringBuffer[] scores = (StringBuffer[]) Emulator.get(app.menuCanvas, "rankScores");
        assertEquals("Maya", row(names, 1));
        assertEquals("1450", row(scores, 1));
        assertEquals("Lena", row(names, 5));
        assertEquals("790", row(scores, 5));
        // Seven moves each way stop at pages 5 and 0, so scrolling stays within bounds.
        Emulator.press('8', '8', '8', '8', '8', '8', '8');
        assertEquals(5, Emulator.get(app.menuCanvas, "scrollPage"));
        Emulator.press('2', '2', '2', '2', '2', '2', '2');
        assertEquals(0, Emulator.get(app.menuCanvas, "scrollPage"));
        Emulator.press('#');
        assertEquals(2, PumpItUp.screenState);
    }

    @Test
    public void submitSendsTheScoreAndTheRankingHoldsItAtItsRank() throws Exception {
        Emulator.startRound();
        // A score between the 9th and the 10th of the stand-in's table.
        Emulator.set(app.game, "frameCount", 290);
        Emulator.crash();
        String score = String.valueOf(app.game.score);
        assertTrue(app.game.score > 250 && app.game.score < 330);
        Emulator.press('#');
        // '#' on the score screen reaches state 13 within ten frames, and '*' there opens the
        // entry form.
        assertTrue(Emulator.until(() -> PumpItUp.screenState == 13, 10));
        Emulator.press('*');
        assertSame(app.entryForm, app.display.getCurrent());
        ((TextField) app.entryForm.get(0)).setString("Zed");
        ((TextField) app.entryForm.get(1)).setString("zed@example.com");
        // Calls the form's listener as the OK soft key would, which runs EntryForm's 99999 step
        // and leads on to the score form.
        Emulator.display().commandAction(app.entryForm.ok, app.entryForm);
        Emulator.frames(1);
        assertSame(app.scoreForm, app.display.getCurrent());
        assertEquals("Zed", app.menuCanvas.initials[0]);
        Emulator.display().commandAction(app.scoreForm.submit, app.scoreForm);
        Emulator.frames(1);
        assertSame(app.menuCanvas, app.display.getCurrent());
        assertEquals(255, PumpItUp.screenState);
        // After the 240 step, the entered score sits at rank 10, with its name and score in row
        // 10.
        assertEquals("YOUR RANK IS 10", Emulator.get(app.menuCanvas, "rankMessage"));
        assertEquals("Zed", row((StringBuffer[]) Emulator.get(app.menuCanvas, "rankNames"), 10));
        assertEquals(score, row((StringBuffer[]) Emulator.get(app.menuCanvas, "rankScores"), 10));
        // The Global Scorecard then finds it too, for the name and email entered.
        Emulator.press('#', '8', '8', '8', '8', '5', '*');
        assertEquals("YOUR RANK IS 10", Emulator.get(app.menuCanvas, "rankMessage"));
    }

    @Test
    public void aRankingWithNoRankLineKeepsAllItsRows() throws Exception {
        // An in-process server on a loopback port answers every path with the same body, which has
        // no rank line.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "Ana-170~~Leo-90~~".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String port = System.getProperty("http.proxyPort");
        // The proxy port is switched to this server and restored in finally, so later tests reach
        // the process again.
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            Emulator.press('8', '8', '8', '8', '5', '*');
            assertNull(Emulator.get(app.menuCanvas, "rankMessage"));
            StringBuffer[] names = (StringBuffer[]) Emulator.get(app.menuCanvas, "rankNames");
            StringBuffer[] scores = (StringBuffer[]) Emulator.get(app.menuCanvas, "rankScores");
            // Without a rank line, names start at index 0 while scores start at index 1.
            assertEquals("Ana", row(names, 0));
            assertEquals("170", row(scores, 1));
            assertEquals("Leo", row(names, 1));
            assertEquals("90", row(scores, 2));
        } finally {
            System.setProperty("http.proxyPort", port);
            other.stop(0);
        }
    }

    @Test
    public void withTheStandInStoppedTheScorecardShowsAnEmptyRanking() throws Exception {
        server.destroy();
        // Waiting for the process to exit means the request is made only after it has ended.
        server.waitFor();
        try {
            Emulator.press('8', '8', '8', '8', '5', '*');
            // The ranking screen shows, empty.
            assertEquals(255, PumpItUp.screenState);
            assertEquals("", row((StringBuffer[]) Emulator.get(app.menuCanvas, "rankNames"), 1));
            Emulator.press('#');
            assertEquals(2, PumpItUp.screenState);
        } finally {
            // Starts a new server on a new free port and repoints the proxy for the tests that
            // follow.
            startStandIn();
        }
    }
}
