package net.dratenix.certsigner.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.dratenix.certsigner.network.VaultLocal;
import net.dratenix.certsigner.strategy.vault.VaultSigningStrategy;

/**
 * NB: this assumes an accessible Vault serving a key-value secrets engine
 * The server should be accessible with a given VAULT_ENDPOINT
 * There should be a VAULT_TOKEN with reading/writing permission in the paths:
 *   - csr/*
 *   - certificates/*
 *   - cert-auth/* (containing role certificate)
 */
public class CertificateSigningService {

    // Vault server and token are read from environment variables
    private static String vaultEndpoint = System.getenv("VAULT_ENDPOINT");
    /**
     * Read once at class load. It is null when unset and is passed to VaultLocal as it is.
     */
    private static String vaultToken = System.getenv("VAULT_TOKEN");

    // within service/orgName, you will have
    public static final String VAULT_CERTIFICATES_PATH = "certificates";
    public static final String VAULT_CSR_PATH = "csr";

    private final String serviceName;
    private final VaultLocal vaultLocal;

    /**
     * Remember, serviceName is the name of your organization/service
     * Flow:
     * sign: save csr in vault
     *       use signing strategy to sign internally (ex vault)
     *       save certificate in vault
     */
    public CertificateSigningService(String serviceName) {
        Objects.requireNonNull(serviceName);
        this.serviceName = serviceName;
        this.vaultLocal = new VaultLocal(vaultEndpoint, vaultToken);
    }

    /**
     * @return certificate data in PEM format
     */
    public String sign(String clientName, String base64Csr) {
        // Stored under csr/<serviceName>/<clientName> with key "csr".
        // VaultSigningStrategy.createCert reads exactly this path and key, so both must change
        // together.
        Map map = new HashMap<>();
        map.put("csr", base64Csr);
        vaultLocal.storeSecret(VAULT_CSR_PATH+"/"+serviceName+"/"+clientName, map);

        // The strategy reads back the CSR just written. The returned string is the PEM
        // certificate, not a Base64 or JSON wrapper.
        VaultSigningStrategy signingStrategy = new VaultSigningStrategy(serviceName);
        return signingStrategy.sign(clientName);
    }
}
