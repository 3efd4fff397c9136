/*
 * Checks whether a CSR's subject names an expected organization. It takes the first value of the
 * first CN and the first O entries, prints both to standard output, and compares O for exact
 * equality; any failure while reading them yields false rather than an exception.
 */
package net.dratenix.certsigner.util;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CSRValidator {

    private CSRValidator() { }

    public static boolean matchSubjectOrganization(PKCS10CertificationRequest csr, String authOrganization) {

        X500Name subject = csr.getSubject();
        if (subject == null) return false;

        try {
            // A subject without CN or O gives an empty array, so indexing [0] throws and the catch
            // returns false; "O=acme" alone is rejected even if acme is expected.
            String cn = subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
            String organization = subject.getRDNs(BCStyle.O)[0].getFirst().getValue().toString();
            System.out.printf("CN : [%s], O: [%s]\n", cn, organization);

            // Case-sensitive: "Acme" does not match "acme"; a null authOrganization throws inside
            // the try and also ends as false.
            return authOrganization.equals(organization);
        } catch (final Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }


    /**
     * Prints every attribute type OID and value across all RDNs, one per line.
     */
    private static void debugAllSubjectAttributes(X500Name subject) {
        RDN[] rdns = subject.getRDNs();
        for(RDN rdn : rdns) {
            for (AttributeTypeAndValue attribute : rdn.getTypesAndValues()) {
                System.out.printf("[%s] = [%s]%n", attribute.getType(), attribute.getValue());
            }
        }
    }

}
