/*
 * Builds and signs X.509 version 3 certificates with BouncyCastle. rootCertificate makes a
 * self-signed CA certificate, and clientCertificate issues one for a PKCS#10 request under a given
 * issuer name. Both paths draw a random serial number and end in sign, which signs with
 * SHA256withRSA and converts the result to a JCA X509Certificate. The organization overload only
 * adds a subject check before delegating.
 */
package net.dratenix.certsigner.ca;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import net.dratenix.certsigner.util.CSRValidator;
import net.dratenix.certsigner.util.ValidityUtil;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Builds X.509 certificates signed with SHA256withRSA.
 */
public class CertificateIssue {

    /**
     * One generator is shared by every serial number; SecureRandom may be used from several
     * threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CertificateIssue() { }

    /**
     * Self-signed CA certificate for rootSubject, valid for 10 years.
     */
    public static X509Certificate rootCertificate(PublicKey publicKey, PrivateKey privateKey, String rootSubject) throws Exception {
        X500Name subject = new X500Name(rootSubject);
        // Issuer and subject are the same name, which is what makes the certificate self-signed.
        // The basic constraints extension is critical and marks the holder as a CA.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serialNumber(), ValidityUtil.yesterday(), ValidityUtil.plusYears(10), subject, publicKey)
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return sign(builder, privateKey);
    }

    /**
     * Certificate for the subject and public key of the CSR, issued by rootSubject and signed
     * with caPrivateKey, valid for one year.
     */
    public static X509Certificate clientCertificate(PrivateKey caPrivateKey, String rootSubject, X509Certificate rootCert, PKCS10CertificationRequest csr) throws Exception {
        // The issuer name is parsed from the rootSubject string, not read from rootCert; rootCert
        // only supplies the authority key identifier. Subject and public key come from the CSR,
        // and no extension requested in the CSR is copied.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(rootSubject), serialNumber(), ValidityUtil.yesterday(), ValidityUtil.plusYears(1), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(rootCert));
        return sign(builder, caPrivateKey);
    }

    /**
     * Same as above, refusing a CSR whose O is not organization; a null organization refuses none.
     */
    public static X509Certificate clientCertificate(PrivateKey caPrivateKey, String rootSubject, X509Certificate rootCert, PKCS10CertificationRequest csr, String organization) throws Exception {
        if (organization != null && !CSRValidator.matchSubjectOrganization(csr, organization)) {
            throw new IllegalStateException("CSR organization does not match " + organization);
        }
        return clientCertificate(caPrivateKey, rootSubject, rootCert, csr);
    }

    private static BigInteger serialNumber() {
        // A non-negative value below 2^64, drawn from 64 random bits.
        return new BigInteger(64, RANDOM);
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey privateKey) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey)));
    }
}
