/*
 * Checks signing with the root kept in Vault. The first test runs the Client program end to end
 * and verifies its certificate against the root's public key. The second expects
 * IllegalStateException for a CSR of another organization, for a client with no stored CSR and for
 * an organization with no root secret.
 */
package net.dratenix.certsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;
import java.util.Base64;

import net.dratenix.certsigner.service.CertificateSigningService;
import net.dratenix.certsigner.strategy.vault.VaultSigningStrategy;
import net.dratenix.certsigner.util.Serde;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VaultSigningTest {

    @BeforeAll
    static void startVault() throws Exception {
        VaultStandIn.start();
    }

    @Test
    void clientProgramGetsACertificateFromTheRootInVault() throws Exception {
        // Arguments are organization and client name; the certificate read below is the file this
        // run writes.
        Client.main(new String[]{"Example.org", "client001"});

        X509Certificate certificate = Serde.certificateFromFile(System.getenv("HOME") + "/.config/tlscerts/Example.org/client001/client001.pem");
        certificate.verify(VaultStandIn.rootCertificate().getPublicKey());
        assertEquals("CN=client001,O=Example.org", certificate.getSubjectX500Principal().getName());
    }

    @Test
    void refusesAnotherOrganizationAMissingCsrAndAMissingRoot() {
        // sign takes the CSR as Base64 of the PEM text that createCsr returns.
        String otherCsr = Base64.getEncoder().encodeToString(new Client("Other.org", "intruder").createCsr().getBytes());
        String csr = Base64.getEncoder().encodeToString(new Client("Nowhere.org", "client001").createCsr().getBytes());

        assertThrows(IllegalStateException.class, () -> new CertificateSigningService("Example.org").sign("intruder", otherCsr));
        // No CSR was ever stored for "nobody".
        assertEquals("Could not find CSR in vault", assertThrows(IllegalStateException.class, () -> new VaultSigningStrategy("Example.org", "Example.org").sign("nobody")).getMessage());
        // Only Example.org gets a root from VaultStandIn, so Nowhere.org has no secret to sign
        // with.
        assertEquals("Could not find secret in vault", assertThrows(IllegalStateException.class, () -> new CertificateSigningService("Nowhere.org").sign("client001", csr)).getMessage());
    }
}
