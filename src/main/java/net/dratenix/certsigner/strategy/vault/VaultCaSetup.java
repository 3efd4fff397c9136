/*
 * Builds a root certificate authority for one named service and stores its certificate and private
 * key as a Vault secret. The Vault endpoint and token are read from the environment once, when the
 * class loads, and each instance opens its own VaultLocal client with them. initialize() creates
 * the CA, Base64-encodes both PEM-like strings and writes them under a path keyed by the service
 * name.
 */
package net.dratenix.certsigner.strategy.vault;

import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;

import net.dratenix.certsigner.ca.CaData;
import net.dratenix.certsigner.network.VaultLocal;
import net.dratenix.certsigner.strategy.CASetupStrategy;

public class VaultCaSetup implements CASetupStrategy {

    /**
     * Read once per class load and shared by every instance; an unset variable leaves null, which
     * is passed straight to VaultLocal.
     */
    private static String vaultEndpoint = System.getenv("VAULT_ENDPOINT");
    private static String vaultToken = System.getenv("VAULT_TOKEN");
    private static final String VAULT_PATH = "cert-auth";

    private final VaultLocal vaultLocal;
    private final String serviceName;

    public VaultCaSetup(String serviceName) {
        Objects.requireNonNull(serviceName);
        this.serviceName = serviceName;
        this.vaultLocal = new VaultLocal(vaultEndpoint, vaultToken);
    }


    @Override
    public void initialize() {
        // For serviceName "billing" the subject is "CN=root-cert, O=billing" and the secret path
        // below becomes "cert-auth/billing".
        String rootSubject = "CN=root-cert, O=" + serviceName;
        HashMap<String, String> data = new HashMap<>();
        CaData caData = CaData.withSubject(rootSubject);
        // getBytes() uses the platform default charset, so the stored Base64 depends on that
        // charset for any non-ASCII content.
        data.put("certificate", Base64.getEncoder().encodeToString(caData.certificate().getBytes()));
        data.put("privateKey", Base64.getEncoder().encodeToString(caData.privateKey().getBytes()));
        vaultLocal.storeSecret(VAULT_PATH + "/" + serviceName, data);
    }


}
