package net.dratenix.certsigner.ca;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import net.dratenix.certsigner.util.FileCAUtils;
import net.dratenix.certsigner.util.Serde;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CaServer {

    private static final String CA_PATH = System.getenv("HOME")+"/.config/tlscerts/CA"; 
    private static final String CERTIFICATES_PATH = System.getenv("HOME")+"/.config/tlscerts";

    private final String serviceName;

    /**
     * Create and initialize the CA server for a given serviceName
     * ex: serviceName = Example.org
     * Credentials, certificates, CSR, client signed certificate
     * will be in a specific folder within CERTIFICATES_PATH
     * Ex: for root-cert and CA, in CA_PATH/$serviceName
     * Ex: for client certificate, in CERTIFICATES_PATH/$serviceName/$clientName
     */
    public CaServer(String serviceName) {
        Objects.requireNonNull(serviceName);
        this.serviceName = serviceName;

        // Initialize subfolders
        init();
    }

    private String getServiceCaDir() {
        return CA_PATH+"/"+serviceName;
    }

    private String getClientCertsDir(String clientName) {
        return CERTIFICATES_PATH+"/"+serviceName+"/"+clientName;
    }

    /**
     * Must match the name Client.createCsr writes, <clientName>/<clientName>.csr, so the CA and
     * the client have to share the same HOME.
     */
    private String getCSRPath(String clientName) {
        return CERTIFICATES_PATH+"/"+serviceName+"/"+clientName+"/"+clientName+".csr";
    }

    /**
     * Only the service CA folder is created here. Client folders come from Client.
     */
    private void init() {
        File home = new File(getServiceCaDir());
        if (!home.exists()) {
            home.mkdirs();
        }
    }

    /**
     * Retrieve CSR
     */
    public String getCsr(String clientName) {
        try {
            new CaServer(serviceName);
            // Reads the whole file as UTF-8. A missing CSR surfaces as an IllegalStateException
            // that carries only the message.
            return Files.readString(Paths.get(getCSRPath(clientName)));
        } catch(Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Expected to be run only once to initialize CA
     */
    public void initializeCa(String rootSubject, String rootKeyStorePass) {
        // Writes root-cert.pem and root-cert.p12 into CA_PATH/serviceName. Running it again
        // replaces the root key, so certificates issued before no longer chain to the stored root.
        FileCAUtils.initializeCa(rootSubject, getServiceCaDir(), rootKeyStorePass);
    }

    /**
     * Create certificate to be given to a client
     */
    public String createCert(String rootKeyStorePass, String rootSubject, String clientName) {
        String csrContent = getCsr(clientName);
        PKCS10CertificationRequest pkcs10CertificationRequest = Serde.pemToCsr(csrContent);

        // root-cert.p12 is the keystore initializeCa writes. rootKeyStorePass must be the password
        // given there.
        return FileCAUtils.signCertificateWithRootKeystore(
                                                            getServiceCaDir()+"/root-cert.p12",
                                                            rootKeyStorePass,
                                                            pkcs10CertificationRequest,
                                                            rootSubject,
                                                            getClientCertsDir(clientName),
                                                            clientName
                                                        );
    }

}
