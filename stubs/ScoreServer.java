// STAND-IN, not the game's real score server: a plain replacement for tries and tests on this machine.
// The MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the
// URL in the code is left as it is. It keeps a table of name, email and score, seeded from a file
// (stubs/scores.txt) and added to by each request that carries a score, and answers in the forms the
// MIDlet reads: "~~"-ended entries, first "your rank is N" (0 when the name and email are not in the
// table), then the best ten as "name-score"; a request with a score also gets the count of entries
// after '{'.
// Run: java stubs/ScoreServer.java PORT [SEED_FILE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final List<String[]> table = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/scores.txt"))) {
            String[] entry = line.split(",", 3);
            if (entry.length == 3) {
                add(entry[0], entry[1], entry[2].trim());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::answer);
        server.start();
        System.out.println("score stand-in on 127.0.0.1:" + args[0]);
    }

    // '-' and '~' split the answer, so a name is kept and looked up without them.
    private static String plain(String name) {
        return name.replace('-', ' ').replace('~', ' ');
    }

    // Entries stay sorted, best first; a new one goes below the scores equal to it.
    private static String[] add(String name, String email, String score) {
        String[] entry = {plain(name), email, String.valueOf(Integer.parseInt(score))};
        int at = 0;
        while (at < table.size() && Integer.parseInt(table.get(at)[2]) >= Integer.parseInt(entry[2])) {
            at++;
        }
        table.add(at, entry);
        return entry;
    }

    private static synchronized void answer(HttpExchange exchange) {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            String name = plain(query.getOrDefault("name", ""));
            String email = query.getOrDefault("email", "");
            String[] mine = query.containsKey("score") ? add(name, email, query.get("score")) : null;
            for (int i = 0; i < table.size() && mine == null; i++) {
                if (table.get(i)[0].equals(name) && table.get(i)[1].equals(email)) {
                    mine = table.get(i);
                }
            }
            StringBuilder body = new StringBuilder("your rank is ").append(table.indexOf(mine) + 1).append("~~");
            int entries = 1;
            for (int i = 0; i < table.size() && i < 10; i++, entries++) {
                body.append(table.get(i)[0]).append('-').append(table.get(i)[2]).append("~~");
            }
            if (query.containsKey("score")) {
                body.append('{').append(entries);
            }
            // One byte a character, as the MIDlet reads them; what one byte can't hold goes as \\uXXXX.
            StringBuilder text = new StringBuilder();
            for (char c : body.toString().toCharArray()) {
                text.append(c > 0xff ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            exchange.close();
        }
    }
}
