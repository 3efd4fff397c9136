package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for HashiCorp Vault, which no registry here serves: the key-value secrets engine
 * (version 2) mounted at secret/, in memory, on 127.0.0.1. A write to /v1/secret/data/<path>
 * with the body {"data": {...}} replaces the secret; a read gives it back as
 * {"data":{"data":{...}}}, 404 for a path never written. Another token gets 403.
 * Run: java stubs/VaultServer.java <port> <token>
 */
public class VaultServer {

    private static final String DATA_PATH = "/v1/secret/data/";

    public static void main(String[] args) throws IOException {
        String token = args[1];
        Map<String, String> secrets = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(DATA_PATH, exchange -> {
            String path = exchange.getRequestURI().getPath().substring(DATA_PATH.length());
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
                answer(exchange, 403, "{\"errors\":[\"permission denied\"]}");
            } else if (exchange.getRequestMethod().equals("GET")) {
                String written = secrets.get(path);
                answer(exchange, written == null ? 404 : 200, written == null ? "{\"errors\":[]}" : "{\"data\":" + written + "}");
            } else {
                // The written body is {"data": {...}}: nested once more, it is the read form.
                secrets.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Vault stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
