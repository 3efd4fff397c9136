/*
 * Issues a client certificate from a PKCS#10 request and holds the result as PEM text. withSubject
 * creates an empty instance. sign parses the CA's PKCS#8 private key and root certificate, checks
 * the request's own signature, and has CertificateIssue.clientCertificate build the certificate.
 * The new certificate is verified against the root certificate's public key before being kept.
 * certificate() returns null until a sign call succeeds.
 */
package net.dratenix.certsigner.ca;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Objects;

import net.dratenix.certsigner.util.PemUtil;
import net.dratenix.certsigner.util.Serde;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertificateData {
    
    private final String certificateSubject;
    /**
     * Set only at the end of a successful sign, so a failed call leaves any earlier value in
     * place.
     */
    private String pemCertificate;

    private CertificateData(String certificateSubject) {
        Objects.requireNonNull(certificateSubject);
        this.certificateSubject = certificateSubject;
    }

    public static CertificateData withSubject(String certificateSubject) {
        return new CertificateData(certificateSubject);
    }

    public String certificate() {
        return this.pemCertificate;
    }

    /**
     * Sign a certificate based on given CSR, Root Cert and Private Key, keeping the result in PEM format
     */
    public void sign(String pemPrivateKey, 
                        String pemRootCertificate, 
                        PKCS10CertificationRequest csr, 
                        String rootSubject
                        ) {
        // Delegates with a null organization. In the five-argument form organization comes before
        // rootSubject, so the string arguments are easy to swap.
        sign(pemPrivateKey, pemRootCertificate, csr, null, rootSubject);
    }

    /**
     * Same as above, refusing a CSR whose O is not organization
     */
    public void sign(String pemPrivateKey, 
                        String pemRootCertificate, 
                        PKCS10CertificationRequest csr, 
                        String organization,
                        String rootSubject
                        ) {
        try {

            Security.addProvider(new BouncyCastleProvider());

            PrivateKey caPrivateKey = Serde.readPKCS8PrivateKey(pemPrivateKey);
            X509Certificate rootCert = Serde.readX509Certificate(pemRootCertificate);
            // The key comes from the root certificate, not the private key. If the two don't
            // match, the verify call below fails.
            PublicKey caPublicKey = rootCert.getPublicKey();

            // The request must be signed by the private key matching its own embedded public key,
            // which shows the requester holds that key.
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalStateException("CSR signature is not valid");
            }

            // Sign
            X509Certificate issuedCert  = CertificateIssue.clientCertificate(caPrivateKey, rootSubject, rootCert, csr, organization);
            // Verify generated certificate
            issuedCert.verify(caPublicKey,"BC");

            // Output results
            this.pemCertificate = PemUtil.toString(issuedCert);
        } catch(Exception e) {
            // Every failure, including a rejected request or a failed verification, surfaces as
            // IllegalStateException with only the message.
            throw new IllegalStateException(e.getMessage());
        }
    }

}
