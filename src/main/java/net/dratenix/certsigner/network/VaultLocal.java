/*
 * Talks to Vault's KV version 2 HTTP API with java.net.http. Every request goes to endpoint plus
 * /v1/secret/data/ plus the caller's path and carries the token in the X-Vault-Token header.
 * storeSecret posts the map wrapped as {"data":...}, retrieveSecret reads back the raw JSON, and
 * send turns transport failures into IllegalStateException.
 */
package net.dratenix.certsigner.network;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Client of the key-value secrets engine (version 2) that Vault mounts at secret/.
 */
public class VaultLocal {

    private static final String KV_DATA_PATH = "/v1/secret/data/";

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final String endpoint;
    private final String token;

    public VaultLocal(String endpoint, String token) {
        Objects.requireNonNull(endpoint);
        Objects.requireNonNull(token);
        this.endpoint = endpoint;
        this.token = token;
    }

    /**
     * Writes data as the secret at path, replacing what was there; true when Vault took it.
     */
    public boolean storeSecret(String path, Map<?, ?> data) {
        String body = new JSONObject().put("data", new JSONObject(data)).toString();
        // Any 2xx status counts as success: 200 and 204 both divide to 2, while 400 gives 4.
        return send(request(path).POST(HttpRequest.BodyPublishers.ofString(body))).statusCode() / 100 == 2;
    }

    /**
     * Vault's raw response, {"data":{"data":{...}}}, or empty when the path holds nothing.
     */
    public Optional<String> retrieveSecret(String path) {
        HttpResponse<String> response = send(request(path).GET());
        // Only 404 means absent; any other status except 200 throws below.
        if (response.statusCode() == 404) {
            return Optional.empty();
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Vault answered " + response.statusCode() + " for " + path);
        }
        return Optional.of(response.body());
    }

    private HttpRequest.Builder request(String path) {
        // With endpoint E and path cert-auth/svc the URI is E/v1/secret/data/cert-auth/svc.
        // URI.create throws IllegalArgumentException if the joined text is not a valid URI.
        return HttpRequest.newBuilder(URI.create(endpoint + KV_DATA_PATH + path)).header("X-Vault-Token", token);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
