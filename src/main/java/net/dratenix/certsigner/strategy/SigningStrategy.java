package net.dratenix.certsigner.strategy;

/**
 * Signs the CSR of a client and returns the certificate in PEM format.
 */
public interface SigningStrategy {

    String sign(String clientName);
}
