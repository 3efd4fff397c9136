package net.dratenix.certsigner.strategy.vault;

import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;

import net.dratenix.certsigner.ca.CertificateData;
import net.dratenix.certsigner.network.VaultLocal;
import net.dratenix.certsigner.strategy.SigningStrategy;
import net.dratenix.certsigner.util.Serde;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

public class VaultSigningStrategy implements SigningStrategy {

    private final String serviceName;
    private final String organization;

    private static String vaultEndpoint = System.getenv("VAULT_ENDPOINT");
    private static String vaultToken = System.getenv("VAULT_TOKEN");
    private static final String VAULT_PATH = "cert-auth";
    private final VaultLocal vaultLocal;


    public VaultSigningStrategy(String organization, String serviceName) {
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(organization);
        this.serviceName = serviceName;
        this.organization = organization;
        this.vaultLocal = new VaultLocal(vaultEndpoint, vaultToken);
    }


    @Override
    public String sign(final String clientName)  {
        // Built the same way as the root subject in VaultCaSetup, so both stay in step as long as
        // serviceName matches.
        String rootSubject = "CN=root-cert, O=" + serviceName;
        return createCert(organization, rootSubject, clientName);
    }



    public String createCert(String organization, String rootSubject, String clientName) {
        // The CSR is expected at csr/<serviceName>/<clientName>, as Base64 PEM text under the
        // "csr" key of the nested payload.
        Optional<String> optionalCsr = this.vaultLocal.retrieveSecret("csr/" + serviceName + "/" + clientName);
        if (!optionalCsr.isPresent()) {
            throw new IllegalStateException("Could not find CSR in vault");
        }

        String csrContent = optionalCsr.get();
        JSONObject csrPayload = getPayload(csrContent);


        String pem = new String(Base64.getDecoder().decode(csrPayload.getString("csr")));
        PKCS10CertificationRequest pkcs10CertificationRequest = Serde.pemToCsr(pem);

        CertificateData certificateData = CertificateData.withSubject(clientName);
        // The root key and certificate come from the path VaultCaSetup writes, and are decoded
        // from Base64 back to PEM text before signing.
        vaultLocal.retrieveSecret(VAULT_PATH + "/" + serviceName).ifPresentOrElse(secret -> {

            JSONObject payload = getPayload(secret);
            certificateData.sign(
                    new String(Base64.getDecoder().decode(payload.getString("privateKey"))),
                    new String(Base64.getDecoder().decode(payload.getString("certificate"))),
                    pkcs10CertificationRequest, organization, rootSubject);

        }, () -> {
            throw new IllegalStateException("Could not find secret in vault");
        });

        HashMap<String, String> map = new HashMap<>();
        map.put("certificate", Base64.getEncoder().encodeToString(certificateData.certificate().getBytes()));
        String vaultPath = "certificates/" + this.serviceName + "/" + clientName;
        // A failed store is only logged; the signed certificate is still returned to the caller.
        boolean success = vaultLocal.storeSecret(vaultPath, map);
        if (!success) {
            System.out.println("Could not store certificate to Vault path: " + vaultPath);
        }

        return certificateData.certificate();
    }



    // The secret payload is nested as data.data in the Vault response
    private static JSONObject getPayload(String secret) {
        JSONObject secretData = new JSONObject(secret);
        // Throws if either "data" level is missing or is not a JSON object.
        JSONObject stage2Secret = (JSONObject) secretData.get("data");
        JSONObject payload = (JSONObject) stage2Secret.get("data");
        return payload;
    }

}
