/*
 * Creates a certificate authority root in memory. withSubject generates an RSA 2048 key pair
 * through BouncyCastle and has CertificateIssue build the self-signed root certificate. It then
 * keeps both the certificate and the private key only as PEM strings, which the two accessors
 * return unchanged. The private constructor means instances come only from withSubject.
 */
package net.dratenix.certsigner.ca;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Objects;

import net.dratenix.certsigner.util.PemUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * A root key pair and its self-signed certificate, kept as PEM text.
 */
public class CaData {

    private final String pemCertificate;
    private final String pemPrivateKey;

    private CaData(String pemCertificate, String pemPrivateKey) {
        Objects.requireNonNull(pemCertificate);
        Objects.requireNonNull(pemPrivateKey);
        this.pemCertificate = pemCertificate;
        this.pemPrivateKey = pemPrivateKey;
    }

    public static CaData withSubject(String rootSubject) {
        try {
            // Registering BouncyCastle must come before getInstance with "BC". A second call in
            // the same JVM adds nothing, because addProvider skips a provider whose name is
            // already installed.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
            keyPairGenerator.initialize(2048);
            KeyPair rootKeyPair = keyPairGenerator.generateKeyPair();
            String certificate = PemUtil.toString(CertificateIssue.rootCertificate(rootKeyPair.getPublic(), rootKeyPair.getPrivate(), rootSubject));
            return new CaData(certificate, PemUtil.toString(new PemObject("PRIVATE KEY", rootKeyPair.getPrivate().getEncoded())));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public String certificate() {
        return this.pemCertificate;
    }

    /**
     * The root private key as PKCS#8 PEM.
     */
    public String privateKey() {
        return this.pemPrivateKey;
    }
}
