package net.dratenix.certsigner.strategy;

/**
 * Sets up the root key and certificate of a CA.
 */
public interface CASetupStrategy {

    void initialize();
}
