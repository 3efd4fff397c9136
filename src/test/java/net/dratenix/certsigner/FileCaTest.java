/*
 * Exercises the file-based CA for Example.org, whose files live under the .config/tlscerts tree of
 * the HOME directory. A root is set up once, and the first test signs a client CSR with it. That
 * test checks the certificate against the root's public key and against the files left in the
 * client directory. The second test expects the signing helpers to throw IllegalStateException for
 * a CSR of another organization and for a CSR whose bytes were altered. Both tests read the root
 * files that the @BeforeAll call leaves under CA_DIR.
 */
package net.dratenix.certsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import net.dratenix.certsigner.ca.CaServer;
import net.dratenix.certsigner.strategy.file.FileBasedCertificateSigning;
import net.dratenix.certsigner.util.FileCAUtils;
import net.dratenix.certsigner.util.Serde;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileCaTest {

    private static final String ROOT_SUBJECT = "CN=root-cert, O=Example.org";
    /**
     * If HOME is unset, string concatenation yields a tree under "null/.config/tlscerts".
     */
    private static final String TLSCERTS = System.getenv("HOME") + "/.config/tlscerts";
    private static final String CA_DIR = TLSCERTS + "/CA/Example.org";
    private static final String CLIENT_DIR = TLSCERTS + "/Example.org/client001";

    @BeforeAll
    static void initializeCa() {
        // Runs once before both tests; they read root-cert.pem and root-cert.p12 from CA_DIR.
        new CaServer("Example.org").initializeCa(ROOT_SUBJECT, "changeit");
    }

    @Test
    void signsTheClientCsrWithTheRootInTheKeystore() throws Exception {
        new Client("Example.org", "client001").createCsr();
        // The key is read before signing so the last assertion can show that signing leaves the
        // client's private key unchanged.
        String clientKey = Files.readString(Paths.get(CLIENT_DIR, "client001.key"));

        // The string returned by sign is parsed into an X509Certificate.
        X509Certificate certificate = Serde.readX509Certificate(new FileBasedCertificateSigning("Example.org", "changeit").sign("client001"));

        // verify throws if the certificate was not signed by the root's key, which fails the test.
        certificate.verify(Serde.certificateFromFile(CA_DIR + "/root-cert.pem").getPublicKey());
        // getName() gives the RFC 2253 form, with no space after the comma.
        assertEquals("CN=client001,O=Example.org", certificate.getSubjectX500Principal().getName());
        // The certificate written to the client directory must equal the returned one.
        assertEquals(certificate, Serde.certificateFromFile(CLIENT_DIR + "/client001.pem"));
        assertTrue(Files.exists(Paths.get(CLIENT_DIR, "client001.p12")));
        assertEquals(clientKey, Files.readString(Paths.get(CLIENT_DIR, "client001.key")));
    }

    @Test
    void refusesAnotherOrganizationAndAForgedCsr() throws Exception {
        PKCS10CertificationRequest otherCsr = Serde.pemToCsr(new Client("Other.org", "intruder").createCsr());
        String publicKeyFile = CA_DIR + "/root-cert.key.pub";
        // Writes the root public key to its own file for the signCertificate overloads, which take
        // a key file path.
        Serde.toFile(Serde.certificateFromFile(CA_DIR + "/root-cert.pem").getPublicKey(), publicKeyFile);
        String dir = TLSCERTS + "/Other.org/intruder";

        // Each signing entry point is given the Other.org CSR with the Example.org root and must
        // refuse it, including the overload without an organization argument.
        assertThrows(IllegalStateException.class, () -> FileCAUtils.signCertificateWithRootKeystore(CA_DIR + "/root-cert.p12", "changeit", otherCsr, ROOT_SUBJECT, dir, "intruder", "Example.org"));
        assertThrows(IllegalStateException.class, () -> FileCAUtils.signCertificate(publicKeyFile, CA_DIR + "/root-cert.pem", otherCsr, ROOT_SUBJECT, "Example.org", dir, "intruder"));
        assertThrows(IllegalStateException.class, () -> FileCAUtils.signCertificate(publicKeyFile, CA_DIR + "/root-cert.pem", otherCsr, ROOT_SUBJECT, dir, "intruder"));

        byte[] forged = otherCsr.getEncoded();
        // The last byte of the DER encoding lies in the signature bit string, so flipping its low
        // bit keeps the request parseable but breaks its signature.
        forged[forged.length - 1] ^= 1;
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> FileCAUtils.signCertificateWithRootKeystore(CA_DIR + "/root-cert.p12", "changeit", new PKCS10CertificationRequest(forged), ROOT_SUBJECT, dir, "intruder"));
        // The exact message shows that the signature check is what refused it.
        assertEquals("CSR signature is not valid", refused.getMessage());
    }
}
