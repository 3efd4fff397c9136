/*
 * Creates a client's RSA key pair and certificate signing request, stores them under
 * $HOME/.config/tlscerts/<service>/<client>, and exchanges the request for a signed certificate.
 * main checks for two arguments and builds a Client, whose constructor creates the client folder.
 * requestCertificate then calls createCsr, which writes the .key, .key.pub and .csr files. It
 * Base64-encodes the PEM request for CertificateSigningService.sign and writes the returned
 * certificate to <client>.pem in the same folder.
 */
package net.dratenix.certsigner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Base64;
import java.util.Objects;

import net.dratenix.certsigner.service.CertificateSigningService;
import net.dratenix.certsigner.util.CSRManager;
import net.dratenix.certsigner.util.Serde;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Client program for testing
 * Ex:
 * mvn exec:java -Dexec.args="Example.org client001"
 */
public class Client {

    /**
     * If HOME is unset, string concatenation makes this "null/.config/tlscerts", a relative path.
     */
    private static final String CERTIFICATES_HOME = System.getenv("HOME")+"/.config/tlscerts";

    private final String serviceName;
    private final String clientName;

    /** 
     * Initialize client with organization name in serviceName, ex: Example.org
     * and client name in clientName, ex client001.
     * This will create subfolders in /CERTIFICATES_HOME/serviceName/clientName 
     */
    public Client(String serviceName, String clientName) {
        // Both checks run before init(), so the folder path never gets a "null" segment from these
        // arguments.
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(clientName);
        this.serviceName = serviceName;
        this.clientName = clientName;
        // Initialize folders
        init();
    }

    /**
     * Must run before createCsr and requestCertificate write files. mkdirs also creates any
     * missing parent folders.
     */
    private void init() {
        File home = new File(getCertificatesPath());
        if (!home.exists()) {
            home.mkdirs();
        }
    }

    private String getCertificatesPath() {
        // Example: Example.org and client001 give $HOME/.config/tlscerts/Example.org/client001.
        return CERTIFICATES_HOME+"/"+serviceName+"/"+clientName;
    }

    /**
     * Create a new CSR and returns the PEM raw data
     */
    public String createCsr() {
        try {
            // Security.addProvider returns -1 and changes nothing when the provider is already
            // installed, so repeated calls are harmless.
            Security.addProvider(new BouncyCastleProvider());
    
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair keypair = keyGen.genKeyPair();
            
            // The file-based CA later reads <clientName>.key from this folder to build the
            // client's keystore.
            Serde.toFile(keypair.getPrivate(), getCertificatesPath()+"/"+this.clientName+".key");
            Serde.toFile(keypair.getPublic(), getCertificatesPath()+"/"+this.clientName+".key.pub");
    
            // Build CSR
            String subject = "CN="+this.clientName+", O="+this.serviceName;
    
            // The subject is, for example, "CN=client001, O=Example.org". The Vault signing path
            // passes serviceName as the organization to match against O.
            CSRManager csrManager = CSRManager.with(subject, keypair.getPrivate(), keypair.getPublic());
    
            String csrFileName = getCertificatesPath()+"/"+this.clientName+".csr";
            saveCsrAs(csrManager.pem(), csrFileName);

            return csrManager.pem();
        } catch(Exception e) {
            // Any failure, including a key or file write error, reaches the caller as
            // IllegalStateException with only the message.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Write content to a file (can be a path) with a given name
     */
    private void saveCsrAs(String content, String filename) {
        System.out.println("Writing content to file: "+filename);
        try {
            Files.write(Paths.get(filename), content.getBytes());
        } catch(Exception e) {
            throw new IllegalStateException(e);    
        }
    }

    /**
     * Send CSR and receive x509 certificate
     */
    public String requestCertificate() {
        try {
            // Each request generates a fresh key pair and CSR, and the .csr file is overwritten.
            Client client = new Client(serviceName, clientName);
            String csr = client.createCsr();
            // The signing strategy decodes this from the "csr" field in Vault back to PEM before
            // parsing it.
            String base64Csr = Base64.getEncoder().encodeToString(csr.getBytes());

            CertificateSigningService certificateSigningService = new CertificateSigningService(serviceName);
            String certificate =  certificateSigningService.sign(clientName, base64Csr);

            // Files.write creates or truncates the file, so a previous certificate is replaced.
            Files.write(
                Paths.get(CERTIFICATES_HOME+"/"+serviceName+"/"+clientName+"/"+clientName+".pem"), 
                certificate.getBytes()
                );

            return certificate;
        } catch(Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Run with mvn exec:java -Dexec.args="Example.org client001"
     */
    public static void main( String[] args )
    {
        // Expects exactly the service name followed by the client name.
        if (args.length != 2) {
            throw new IllegalStateException("Missing parameters");
        }
        String serviceName = args[0];
        String clientName = args[1];

        Client client = new Client(serviceName, clientName);
        String certificate = client.requestCertificate();
        System.out.printf("Certificate data:\n%s", certificate);
    }
}
