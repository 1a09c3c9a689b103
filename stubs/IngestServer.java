/*
 * Stand-in for the ingest server that the SDK sends events to, which can't be reached from here.
 * It serves POST /v1/data/ingest on 127.0.0.1: 401 when the Authorization header is not
 * "Bearer <token>", 400 when a non-blank line of the body is not a JSON object, else it prints
 * each event line and answers 200.
 *
 * Run: java stubs/IngestServer.java <port> <token>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IngestServer {
    public static void main(String[] args) throws IOException {
        String authorization = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/data/ingest", exchange -> {
            String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                for (String line : lines) {
                    if (!line.isBlank() && !isJsonObject(line.trim())) status = 400;
                }
            }
            if (status == 200) {
                for (String line : lines) {
                    if (!line.isBlank()) System.out.println(line);
                }
            }
            System.out.println("-> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Ingest stand-in listening on http://127.0.0.1:" + args[0] + "/v1/");
    }

    private static boolean isJsonObject(String text) {
        Json json = new Json(text);
        try {
            return json.next() == '{' && json.value() && json.pos == text.length();
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        }
    }

    /** Reads one JSON value from pos on; false at the first character that does not fit. */
    private static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        char next() {
            while (Character.isWhitespace(text.charAt(pos))) pos++;
            return text.charAt(pos);
        }

        boolean value() {
            char c = next();
            if (c == '{') return members('}', true);
            if (c == '[') return members(']', false);
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return true;
                }
            }
            Matcher number = NUMBER.matcher(text).region(pos, text.length());
            if (!number.lookingAt()) return false;
            pos = number.end();
            return true;
        }

        boolean members(char close, boolean named) {
            pos++;
            if (next() == close) {
                pos++;
                return true;
            }
            while (true) {
                if (named && (next() != '"' || !string() || next() != ':')) return false;
                if (named) pos++;
                if (!value()) return false;
                char c = next();
                pos++;
                if (c == close) return true;
                if (c != ',') return false;
            }
        }

        boolean string() {
            pos++;
            while (text.charAt(pos) != '"') pos += text.charAt(pos) == '\\' ? 2 : 1;
            pos++;
            return true;
        }
    }
}
