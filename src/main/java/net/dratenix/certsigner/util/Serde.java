/*
 * Converts between PEM text and JCA or BouncyCastle objects, reading files with Files.readString
 * and writing with Files.writeString. Every reader except readX509Certificate goes through readPem
 * and casts its result to the type it expects, so text holding a different kind of object fails
 * with ClassCastException. Each public method rethrows any failure as IllegalStateException
 * carrying only the message.
 */
package net.dratenix.certsigner.util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * Reads and writes keys, certificates and CSRs as PEM text.
 */
public class Serde {

    private Serde() { }

    /**
     * Writes a private key as PKCS#8 PEM, a public key as X.509 PEM.
     */
    public static void toFile(Key key, String fileName) {
        try {
            // Private keys are wrapped under the label PRIVATE KEY with their encoded bytes; any
            // other key is handed to JcaPEMWriter as it is.
            Object pem = key instanceof PrivateKey ? new PemObject("PRIVATE KEY", key.getEncoded()) : key;
            // Creates the file or replaces its contents.
            Files.writeString(Paths.get(fileName), PemUtil.toString(pem));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static PublicKey publicKeyFromFile(String fileName) {
        try {
            SubjectPublicKeyInfo publicKeyInfo = (SubjectPublicKeyInfo) readPem(Files.readString(Paths.get(fileName)));
            return new JcaPEMKeyConverter().getPublicKey(publicKeyInfo);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static X509Certificate certificateFromFile(String fileName) {
        try {
            return readX509Certificate(Files.readString(Paths.get(fileName)));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static PrivateKey readPKCS8PrivateKey(String pem) {
        try {
            return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) readPem(pem));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static X509Certificate readX509Certificate(String pem) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // CertificateFactory parses the first certificate in the stream and accepts PEM or DER
            // bytes. The text is turned into bytes with the platform charset.
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(pem.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static PKCS10CertificationRequest pemToCsr(String pem) {
        try {
            return (PKCS10CertificationRequest) readPem(pem);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static Object readPem(String pem) throws Exception {
        try (PEMParser pemParser = new PEMParser(new StringReader(pem))) {
            // Only the first PEM object is read. For text with no PEM block readObject returns
            // null, which pemToCsr passes on as null.
            return pemParser.readObject();
        }
    }
}
