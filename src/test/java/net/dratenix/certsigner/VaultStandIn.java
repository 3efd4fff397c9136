/*
 * Several test classes call start; it is synchronized and guarded by a flag so the JVM runs one
 * server on one port and sets up the Example.org root once. rootCertificate reads that root back
 * from the secret cert-auth/Example.org for tests to verify against.
 */
package net.dratenix.certsigner;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Base64;

import net.dratenix.certsigner.network.VaultLocal;
import net.dratenix.certsigner.strategy.vault.VaultCaSetup;
import net.dratenix.certsigner.util.Serde;

import org.json.JSONObject;

import stubs.VaultServer;

/**
 * Starts the Vault stand-in once per test JVM, on the port of VAULT_ENDPOINT, with the root of
 * Example.org set up in it.
 */
public final class VaultStandIn {

    private static final String ENDPOINT = System.getenv("VAULT_ENDPOINT");
    private static final String TOKEN = System.getenv("VAULT_TOKEN");
    private static boolean started;

    private VaultStandIn() { }

    public static synchronized void start() throws Exception {
        if (!started) {
            // The port comes from VAULT_ENDPOINT, so clients built from that variable reach this
            // server.
            VaultServer.main(new String[]{String.valueOf(URI.create(ENDPOINT).getPort()), TOKEN});
            new VaultCaSetup("Example.org").initialize();
            // Set only after setup succeeds, so a failed start is tried again by the next caller.
            started = true;
        }
    }

    public static X509Certificate rootCertificate() {
        String secret = new VaultLocal(ENDPOINT, TOKEN).retrieveSecret("cert-auth/Example.org").orElseThrow();
        // A read nests the stored fields under data.data; the certificate field holds Base64 of
        // the PEM text.
        String certificate = new JSONObject(secret).getJSONObject("data").getJSONObject("data").getString("certificate");
        return Serde.readX509Certificate(new String(Base64.getDecoder().decode(certificate)));
    }
}
