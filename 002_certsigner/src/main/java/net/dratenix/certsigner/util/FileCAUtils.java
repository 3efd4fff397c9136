package net.dratenix.certsigner.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.dratenix.certsigner.ca.CertificateIssue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class FileCAUtils {

    /**
     * Writes root-cert.pem and root-cert.p12 into dirName; the keystore alias "root-cert" is the
     * one signCertificateWithRootKeystore looks up.
     */
    public static void initializeCa(final String rootSubject, final String dirName, final String keystorePassword)  {

        try {
            // addProvider does nothing when BC is already registered, so calling this repeatedly
            // is harmless.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
            keyPairGenerator.initialize(2048);
            KeyPair rootKeyPair = keyPairGenerator.generateKeyPair();
            X509Certificate rootCert = CertificateIssue.rootCertificate(rootKeyPair.getPublic(), rootKeyPair.getPrivate(), rootSubject);

            certToPemFile(rootCert, dirName + "/root-cert.pem");
            keyPairToKeystore(rootKeyPair, rootCert, "root-cert", dirName, "PKCS12", keystorePassword);

            PemUtil.toString(rootCert);
        } catch (Exception e) {
            // Only the message is kept, so callers lose the cause's type and stack trace.
            throw new IllegalStateException(e.getMessage());
        }
    }


    /**
     * Issues a client certificate for the CSR from the root in the PKCS12 keystore and writes
     * <commonName>.pem, <commonName>.p12 and <commonName>.key into certificateTargetDir; returns
     * the certificate as PEM text.
     */
    public static String signCertificateWithRootKeystore(final String rootKeystoreFileName, final String rootKeystorePassword, PKCS10CertificationRequest csr, final String rootSubject, final String certificateTargetDir, final String commonName, final String organization)  {
        try {
            System.out.println(certificateTargetDir);
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");

            KeyStore ks = KeyStore.getInstance("pkcs12");
            System.out.println("rootKeystoreFileName:" + rootKeystoreFileName);
            ks.load(new FileInputStream(rootKeystoreFileName), rootKeystorePassword.toCharArray());
            X509Certificate rootCert = (X509Certificate)ks.getCertificate("root-cert");

            KeyPair issuedCertKeyPair = keyPairGenerator.generateKeyPair();


            X509Certificate issuedCert = CertificateIssue.clientCertificate(issuedCertKeyPair.getPrivate(), rootSubject, rootCert, csr, organization);
            issuedCert.verify(issuedCertKeyPair.getPublic(),"BC");

            certToPemFile(issuedCert, pathInDir(certificateTargetDir, commonName + ".pem"));
            keyPairToKeystore(issuedCertKeyPair, issuedCert, commonName, certificateTargetDir, "PKCS12", "pass");
            Serde.toFile(issuedCertKeyPair.getPrivate(), pathInDir(certificateTargetDir, commonName + ".key"));

            return PemUtil.toString(issuedCert);

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Writes only <commonName>.key; the issued certificate itself is neither saved nor returned.
     */
    public static void signCertificate(final String rootCaPublicKeyFileName, final String rootCertFileName, PKCS10CertificationRequest csr, final String rootSubject, String organization, final String dirName, final String commonName)  {
        try {
            Security.addProvider(new BouncyCastleProvider());

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");

            PublicKey caPublicKey = Serde.publicKeyFromFile(rootCaPublicKeyFileName);
            X509Certificate rootCert = Serde.certificateFromFile(rootCertFileName);
            KeyPair issuedCertKeyPair = keyPairGenerator.generateKeyPair();
            X509Certificate issuedCert = CertificateIssue.clientCertificate(issuedCertKeyPair.getPrivate(), rootSubject, rootCert, csr, organization);
            issuedCert.verify(caPublicKey,"BC");
            Serde.toFile(issuedCertKeyPair.getPrivate(), pathInDir(dirName, commonName + ".key"));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }



    static void keyPairToKeystore(KeyPair keyPair, Certificate certificate, String CommonName, String dirName, String storeType, String storePass)  {
        try {
            KeyStore sslKeyStore = KeyStore.getInstance(storeType, "BC");
            // Loading with null creates an empty in-memory keystore to fill before storing.
            sslKeyStore.load(null, null);
            // The alias is the common name, which also names the <CommonName>.p12 file.
            sslKeyStore.setKeyEntry(CommonName, keyPair.getPrivate(), null, new Certificate[]{certificate});
            FileOutputStream keyStoreOs = new FileOutputStream(pathInDir(dirName, CommonName + ".p12"));
            sslKeyStore.store(keyStoreOs, storePass.toCharArray());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }




    /**
     * Rejects names that resolve outside dirName or to dirName itself. With dirName "certs", both
     * "../x.pem" and "" fail. Returns the unnormalized dirName + "/" + fileName.
     */
    private static String pathInDir(String dirName, String fileName) {
        Path base = Paths.get(dirName + "/").toAbsolutePath().normalize();
        String path = dirName + "/" + fileName;
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return path;
    }


    /**
     * Overwrites any existing file at fileName; PEM text is ASCII, so the default charset gives
     * the same bytes.
     */
    static void certToPemFile(Certificate certificate, String fileName) throws Exception {

        try {
            FileOutputStream certificateOut = new FileOutputStream(fileName);
            PemObject pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());
            StringWriter stringWriter = new StringWriter();
            PemWriter pemWriter = new PemWriter(stringWriter);
            pemWriter.writeObject(pemObject);
            pemWriter.close();
            stringWriter.close();
            certificateOut.write(stringWriter.toString().getBytes());
            certificateOut.close();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
