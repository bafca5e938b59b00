// Stand-in for the sign-in service, not the service itself: it keeps nicknames and passwords in
// memory, only for as long as it runs, and answers the two calls the launcher makes.
// Start: java stubs/AuthServer.java [port]   (port 0 takes a free one; it prints the address)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServer {

    private static final Map<String, String> users = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/register", ex -> handle(ex, true));
        server.createContext("/api/login", ex -> handle(ex, false));
        server.start();
        System.out.println("AuthServer: http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex, boolean register) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = field(body, "username");
        String pass = field(body, "password");
        String error = null;
        if (name == null || pass == null) {
            error = "Неверный запрос";
        } else if (register) {
            if (users.putIfAbsent(name, pass) != null) error = "Никнейм уже занят";
        } else if (!pass.equals(users.get(name))) {
            error = "Неверный никнейм или пароль";
        }
        byte[] reply = (error == null ? "{\"success\":true}"
                : "{\"success\":false,\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    // A JSON string value, with its \" and \\ escapes undone; null when the field is absent
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
