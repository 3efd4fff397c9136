package net.dratenix.certsigner.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.dratenix.certsigner.ca.CertificateIssue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Every public method wraps failures in IllegalStateException carrying only the message text.
 */
public class FileCAUtils {

    /**
     * Initialize a Certificate Authority by generating a pair of root keys and root certificate
     * (signed with same keys).
     * This MUST be used only once in a safe environment; the root certificate can be publicly distributed
     * to help verifying certificates.
     */
    public static void initializeCa(String rootSubject, String dirName, String keystorePassword) {

        try {
            Security.addProvider(new BouncyCastleProvider());

            // Generating Root Keys with RSA 2048 bits
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC"); 
            // Root key: RSA 2048 from BouncyCastle, which must be registered by the line above
            // before getInstance with "BC".
            keyPairGenerator.initialize(2048);
            KeyPair rootKeyPair = keyPairGenerator.generateKeyPair(); 

            // Initialize Root Certificate
            X509Certificate rootCert  = CertificateIssue.rootCertificate(rootKeyPair.getPublic(), rootKeyPair.getPrivate(), rootSubject);
            // Only the certificate is written as plain PEM. The root private key is stored only
            // inside the PKCS12 file below.
            certToPemFile(rootCert, dirName+"/root-cert.pem");

            // Produces dirName/root-cert.p12 with alias "root-cert", the file name and alias
            // signCertificateWithRootKeystore looks up.
            keyPairToKeystore(rootKeyPair, rootCert, "root-cert", dirName, "PKCS12", keystorePassword);
        } catch(Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Issue a certificate for the given CSR, using the root certificate from the keystore
     */
    public static String signCertificateWithRootKeystore(String rootKeystoreFileName, 
                                                            String rootKeystorePassword,
                                                            PKCS10CertificationRequest csr, 
                                                            String rootSubject, 
                                                            String certificateTargetDir, 
                                                            String commonName) {
        return signCertificateWithRootKeystore(rootKeystoreFileName, rootKeystorePassword, csr, rootSubject, certificateTargetDir, commonName, null);
    }

    /**
     * Issues a client certificate for the CSR from the root in the PKCS12 keystore and writes
     * <commonName>.pem, <commonName>.p12 and <commonName>.key into certificateTargetDir; returns
     * the certificate as PEM text. A CSR whose O is not organization is refused.
     */
    public static String signCertificateWithRootKeystore(final String rootKeystoreFileName, final String rootKeystorePassword, PKCS10CertificationRequest csr, final String rootSubject, final String certificateTargetDir, final String commonName, final String organization)  {
        try {
            System.out.println(certificateTargetDir);
            Security.addProvider(new BouncyCastleProvider());

            KeyStore ks = KeyStore.getInstance ("pkcs12");
            System.out.println("rootKeystoreFileName:"+rootKeystoreFileName);
            // A wrong password or a missing file fails here, before any key is read.
            try (FileInputStream keystoreIn = new FileInputStream (rootKeystoreFileName)) {
                ks.load (keystoreIn, rootKeystorePassword.toCharArray());
            }
            X509Certificate rootCert = (X509Certificate)ks.getCertificate("root-cert");
            PrivateKey rootPrivateKey = (PrivateKey)ks.getKey("root-cert", rootKeystorePassword.toCharArray());
            // getCertificate and getKey return null for an unknown alias. This check gives a clear
            // error instead of a later NullPointerException.
            if (rootPrivateKey == null || rootCert == null) {
                throw new IllegalStateException("Root key or certificate not found in keystore");
            }

            // The CSR is rejected before the client's key is read or any file is written.
            verifyCsrSignature(csr);
            
            // The client's own key pair: the CSR's public key and the <commonName>.key that Client
            // wrote beside it, so the keystore and key file match the certificate.
            KeyPair issuedCertKeyPair = new KeyPair(new JcaPKCS10CertificationRequest(csr).setProvider("BC").getPublicKey(), Serde.readPKCS8PrivateKey(Files.readString(Paths.get(pathInDir(certificateTargetDir, commonName + ".key")))));
            
            // Sign and generate certificate
            X509Certificate issuedCert  = CertificateIssue.clientCertificate(rootPrivateKey, rootSubject, rootCert, csr, organization);
            // Verifying with the root certificate's key catches a keystore whose key and
            // certificate do not belong together, before anything is saved.
            issuedCert.verify(rootCert.getPublicKey(),"BC");

            // Save generated certificate to file
            certToPemFile(issuedCert, pathInDir(certificateTargetDir, commonName + ".pem"));
            // certificateTargetDir must already exist, because FileOutputStream does not create
            // folders. Existing files with the same names are replaced.
            keyPairToKeystore(issuedCertKeyPair, issuedCert, commonName, certificateTargetDir, "PKCS12", "pass");
            // Save key to file
            Serde.toFile(issuedCertKeyPair.getPrivate(), pathInDir(certificateTargetDir, commonName + ".key"));
            
            // Output results
            // Files are written before returning, so a write failure means the caller gets an
            // exception, not a certificate.
            return PemUtil.toString(issuedCert);
        } catch(Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Expect a CA public key (can be distributed to public for verification)
     * and a root certificate (to be distributed when releasing client cert)
     */
    public static void signCertificate(String rootCaPublicKeyFileName, 
                                            String rootCertFileName, 
                                            PKCS10CertificationRequest csr, 
                                            String rootSubject, 
                                            String dirName, 
                                            String commonName) {
        signCertificate(rootCaPublicKeyFileName, rootCertFileName, csr, rootSubject, null, dirName, commonName);
    }

    /**
     * Writes only <commonName>.key; the issued certificate itself is neither saved nor returned.
     * A CSR whose O is not organization is refused.
     */
    public static void signCertificate(final String rootCaPublicKeyFileName, final String rootCertFileName, PKCS10CertificationRequest csr, final String rootSubject, String organization, final String dirName, final String commonName)  {
        try {
            Security.addProvider(new BouncyCastleProvider());

            // Key generator for the certificate to be signed
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC"); 

            PublicKey caPublicKey = Serde.publicKeyFromFile(rootCaPublicKeyFileName);
            X509Certificate rootCert = Serde.certificateFromFile(rootCertFileName);

            verifyCsrSignature(csr);
            
            // Generate keyPair for new certificate
            KeyPair issuedCertKeyPair = keyPairGenerator.generateKeyPair();
            
            // Sign and generate certificate
            X509Certificate issuedCert = CertificateIssue.clientCertificate(issuedCertKeyPair.getPrivate(), rootSubject, rootCert, csr, organization);
            issuedCert.verify(caPublicKey,"BC");
            // Save key to file
            Serde.toFile(issuedCertKeyPair.getPrivate(), pathInDir(dirName, commonName + ".key"));
        } catch(Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Proof of possession: the CSR signature must verify with the public key inside the CSR
     * itself.
     */
    private static void verifyCsrSignature(PKCS10CertificationRequest csr) throws Exception {
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()))) {
            throw new IllegalStateException("CSR signature is not valid");
        }
    }

    static void keyPairToKeystore(KeyPair keyPair, Certificate certificate, String alias, String dirName, String storeType, String storePass) {
        try {
            // Build keystore of the given type
            KeyStore sslKeyStore = KeyStore.getInstance(storeType,"BC");
            // A KeyStore must be loaded before use. Loading with null creates an empty store, so
            // each file holds only this one entry.
            sslKeyStore.load(null,null);
            sslKeyStore.setKeyEntry(alias, keyPair.getPrivate(), null, new Certificate[]{certificate});
        
            // Output is dirName/<alias>.p12, overwritten if present.
            try (FileOutputStream keyStoreOs = new FileOutputStream(pathInDir(dirName, alias + ".p12"))) {
                sslKeyStore.store(keyStoreOs, storePass.toCharArray());
            }
        } catch(Exception e) {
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
     * TODO: decouple from FileOutputStream
     */
    static void certToPemFile(Certificate certificate, String fileName) throws Exception {
        try {

            FileOutputStream certificateOut = new FileOutputStream(fileName); 
            // The "CERTIFICATE" label plus the DER bytes give standard PEM, with base64 lines of
            // 64 characters.
            PemObject pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());
            StringWriter str = new StringWriter();
            PemWriter pemWriter = new PemWriter(str);
            pemWriter.writeObject(pemObject);
            // Closing the PemWriter flushes it. Reading the StringWriter before that could return
            // incomplete text.
            pemWriter.close();
            str.close();
            certificateOut.write(str.toString().getBytes());

            certificateOut.close();
        } catch(Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

}
