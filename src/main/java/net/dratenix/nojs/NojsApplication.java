package net.dratenix.nojs;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

import net.dratenix.nojs.feature.ca.rest.CertSigningController;

/**
 * The JAX-RS application the servlet container starts: it serves CertSigningController.
 */
@ApplicationPath("/")
public class NojsApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Set.of(CertSigningController.class);
    }
}
