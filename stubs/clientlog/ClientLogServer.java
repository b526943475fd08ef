/*
 * Stand-in for the client-log server (http://client-log.example/client_log/index.php), which
 * can't be had here: an HTTP server on 127.0.0.1 that takes the app's form POST at
 * /client_log/index.php, decodes, records and prints each report, and answers with what it
 * recorded. The app reaches it through the JVM's http.proxyHost=127.0.0.1 and http.proxyPort.
 * Run alone: java stubs/clientlog/ClientLogServer.java PORT
 */
package clientlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientLogServer {
    private final HttpServer server;
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    public ClientLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client_log/index.php", this::handle);
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> reports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> report = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                report.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        reports.add(report);
        String answer = "report " + reports.size() + " recorded: " + report;
        System.out.println("client_log " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ClientLogServer(Integer.parseInt(args[0])).start();
        System.out.println("client_log stand-in listening on 127.0.0.1:" + port);
    }
}
