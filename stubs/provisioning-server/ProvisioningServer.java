/*
 * Stand-in for the provisioning and phone-book server the app fetches from (the URL its QR code holds): serves a
 * folder of per-device files. Not the real server; part of this project's stubs/.
 *   GET /<name>            -> {"configuration": "<Base64 of <name>.json>"}
 *   GET /<name>/phonebook  -> <name>.xml
 * Anything else, or a missing file, gets 404. Files are read again on every request.
 * Run: java stubs/provisioning-server/ProvisioningServer.java <port> <folder>   (port 0 picks a free port)
 */
package provisioning.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class ProvisioningServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java ProvisioningServer.java <port> <folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
        // The server's own thread keeps the process running until it is stopped.
    }

    /**
     * Starts serving the folder on 127.0.0.1 at the port (0 = a free one). Stop it with stop(0).
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", -1);
        boolean device = parts.length == 1;
        boolean phoneBook = parts.length == 2 && parts[1].equals("phonebook");
        File file = new File(folder, parts[0] + (device ? ".json" : ".xml"));
        if (!exchange.getRequestMethod().equals("GET") || parts[0].isEmpty() || !(device || phoneBook)
                || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (device) {
            String body = "{\"configuration\": \"" + Base64.getEncoder().encodeToString(bytes) + "\"}";
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/xml", bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
