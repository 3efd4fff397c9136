/*
 * Turns certificates, keys and PemObjects into PEM strings with BouncyCastle's JcaPEMWriter.
 */
package net.dratenix.certsigner.util;

import java.io.StringWriter;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class PemUtil {

    private PemUtil() { }

    /**
     * PEM text of a certificate, a key or a PemObject.
     */
    public static String toString(Object object) {
        try {
            StringWriter stringWriter = new StringWriter();
            JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
            pemWriter.writeObject(object);
            // Closing flushes the writer's buffer into the StringWriter, so the text is read only
            // after this.
            pemWriter.close();
            return stringWriter.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
