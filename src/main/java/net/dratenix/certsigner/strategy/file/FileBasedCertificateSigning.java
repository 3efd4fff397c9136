package net.dratenix.certsigner.strategy.file;

import java.util.Objects;

import net.dratenix.certsigner.ca.CaServer;
import net.dratenix.certsigner.strategy.SigningStrategy;

/**
 * Sign process at a very basic level
 */
public class FileBasedCertificateSigning implements SigningStrategy {

    private final String organizationName;
    private final String rootKeyStorePass;

    public FileBasedCertificateSigning(String organizationName, String rootKeyStorePass) {
        Objects.requireNonNull(organizationName);
        Objects.requireNonNull(rootKeyStorePass);
        this.organizationName = organizationName;
        this.rootKeyStorePass = rootKeyStorePass;
    }

    /**
     * Retrieve CSR,
     * sign certificate,
     * save certificate to file
     * and return cert in PEM format
     * A lot of these details are handled internally
     * Role: CN=root-cert, O=ORGANIZATION_NAME
     */
    @Override
    public String sign(String clientName) {
        // Must equal the subject used when the CA was initialized. Ex: Example.org gives
        // "CN=root-cert, O=Example.org".
        String rootSubject = "CN=root-cert, O="+organizationName;

        CaServer caServer = new CaServer(organizationName);
        // The CSR is read from the client folder on disk, so Client must have written it under the
        // same HOME.
        return caServer.createCert(rootKeyStorePass, rootSubject, clientName);
    }
}
