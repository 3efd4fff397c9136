/*
 * Wraps a PKCS#10 certificate signing request built from an X.500 subject string and a key pair.
 * with() checks the arguments and parses the subject, then the constructor signs the request at
 * once with SHA256withRSA, so each instance holds one fixed request. The request can be read as
 * the Bouncy Castle object or rendered as PEM text.
 */
package net.dratenix.certsigner.util;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

@Deprecated
public class CSRManager {

    private final PKCS10CertificationRequest csr;
    private final X500Principal x500Principal;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private CSRManager(X500Principal x500Principal, PrivateKey privateKey, PublicKey publicKey) throws Exception {
        this.x500Principal = x500Principal;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        // The null argument is the attribute set, so the request carries no extra attributes or
        // extensions.
        this.csr = new PKCS10CertificationRequest("SHA256withRSA", x500Principal, publicKey, null, privateKey);
    }


    public static CSRManager with(String subject, PrivateKey privateKey, PublicKey publicKey) throws Exception {
        Objects.requireNonNull(subject);
        Objects.requireNonNull(privateKey);
        Objects.requireNonNull(publicKey);

        // A malformed distinguished name makes X500Principal throw IllegalArgumentException before
        // any signing happens.
        X500Principal principal = new X500Principal(subject);
        return new CSRManager(principal, privateKey, publicKey);
    }


    public String pem() {
        try {
            // The label "CERTIFICATE REQUEST" yields the "-----BEGIN CERTIFICATE REQUEST-----"
            // header and matching footer.
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            StringWriter stringWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter(stringWriter);
            pemWriter.writeObject(pemObject);
            // Closing flushes the PemWriter's buffer into the StringWriter; reading the string
            // before this could return partial output.
            pemWriter.close();
            stringWriter.close();
            return stringWriter.toString();
        } catch (Exception e) {
            // Only the message is kept, so the original exception's type and stack trace are not
            // carried into the IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
     * Returns the same signed instance on every call.
     */
    public PKCS10CertificationRequest certificateSigningRequest() {
        return csr;
    }
}
