package net.dratenix.certsigner.strategy.vault;

import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;

import net.dratenix.certsigner.ca.CertificateData;
import net.dratenix.certsigner.network.VaultLocal;
import net.dratenix.certsigner.service.CertificateSigningService;
import net.dratenix.certsigner.strategy.SigningStrategy;
import net.dratenix.certsigner.util.Serde;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

/**
 * Implementation assumes that an external entity generated and saved the CSR in vault (ex: data under csr/*)
 * Similarly, the generated certificate by VaultSigning is saved in vault (ex: under paths like certificates/*)
 * TODO: instead of using solely the internal signing method, pluggable strategies could be an interesting option
 * for example you may use use Vault PKI Secrets Engine (https://www.vaultproject.io/docs/secrets/pki?in=vault%2Freference)
 */
public class VaultSigningStrategy implements SigningStrategy {

    private final String serviceName;
    private final String organization;

    private static String vaultEndpoint = System.getenv("VAULT_ENDPOINT");
    private static String vaultToken = System.getenv("VAULT_TOKEN");

    // Within serviceName/orgName you have role name with root public and private keys and certificate
    private static final String VAULT_PATH = "cert-auth";
    private final VaultLocal vaultLocal;

    /**
     * Remember, serviceName is the name of your organization/service.
     * It is also the name of the role for signing certificates
     * In vault: path = VAULT_PATH/serviceName with keys privateKey and certificate
     * (TODO: this could be multiple roles in the same service)
     * Signs only CSRs whose organization is serviceName.
     */
    public VaultSigningStrategy(String serviceName) {
        this(serviceName, serviceName);
    }

    public VaultSigningStrategy(String organization, String serviceName) {
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(organization);
        this.serviceName = serviceName;
        this.organization = organization;
        this.vaultLocal = new VaultLocal(vaultEndpoint, vaultToken);
    }

    @Override
    public String sign(String clientName) {
        // Same format as the file strategy, ex "CN=root-cert, O=Example.org". It must match the
        // subject of the root certificate stored in cert-auth.
        String rootSubject = "CN=root-cert, O="+serviceName;
        return createCert(organization, rootSubject, clientName);
    }

    public String createCert(String rootSubject, String clientName) {
        return createCert(organization, rootSubject, clientName);
    }

    /**
     * Retrieve CSR from vault, sign it with the role credentials
     * and save the resulting certificate in vault, refusing a CSR whose O is not organization
     */
    public String createCert(String organization, String rootSubject, String clientName) {
        // TODO: this should be done by the CaServer outside of the specific signing strategy
        Optional<String> optionalCsr = vaultLocal.retrieveSecret(CertificateSigningService.VAULT_CSR_PATH+"/"+serviceName+"/"+clientName);
        // With no CSR stored, signing stops before the role credentials are read.
        if (!optionalCsr.isPresent()) {
            throw new IllegalStateException("Could not find CSR in vault");
        }
        String csrContent = optionalCsr.get();
        // The raw response nests the stored fields as data.data. The "csr" field holds the Base64
        // of the PEM text, as written by CertificateSigningService.
        JSONObject csrPayload = getPayload(csrContent);
        String pem = new String(Base64.getDecoder().decode(csrPayload.getString("csr")));
        
        PKCS10CertificationRequest pkcs10CertificationRequest = Serde.pemToCsr(pem);
        // The subject given here is only stored. The issued certificate's subject comes from the
        // CSR.
        CertificateData certificateData = CertificateData.withSubject(clientName);

        // TODO: signing with vault is needed only here
        vaultLocal.retrieveSecret(VAULT_PATH+"/"+serviceName)
                            .ifPresentOrElse(
                                vaultResponse -> {
                                    JSONObject payload = getPayload(vaultResponse);
                                    certificateData.sign(
                                        new String(Base64.getDecoder().decode(payload.getString("privateKey"))),
                                        new String(Base64.getDecoder().decode(payload.getString("certificate"))),
                                        pkcs10CertificationRequest,
                                        organization,
                                        rootSubject
                                    );
                                }, () -> {throw new IllegalStateException("Could not find secret in vault");}
                            );
        // Stored as Base64 of the PEM under key "certificate", mirroring how the CSR is stored.
        HashMap<String, String> map = new HashMap<>();
        map.put("certificate", Base64.getEncoder().encodeToString(certificateData.certificate().getBytes()));

        // Save certificate to Vault
        String vaultPath = CertificateSigningService.VAULT_CERTIFICATES_PATH+"/"+serviceName+"/"+clientName;
        // A failed store is only logged; the signed certificate is still returned to the caller.
        boolean success = vaultLocal.storeSecret(vaultPath, map);
        if (!success) {
            System.out.println("Could not store certificate to Vault path: " + vaultPath);
        }
        // The caller gets plain PEM, not the Base64 kept in vault.
        return certificateData.certificate();
    }

    /**
     * Expects {"data":{"data":{...}}}. A missing key throws JSONException, and a value that is not
     * an object throws ClassCastException.
     */
    private static JSONObject getPayload(String secret) {
        JSONObject secretData = new JSONObject(secret);
        JSONObject stage2Secret = (JSONObject) secretData.get("data");
        return (JSONObject) stage2Secret.get("data");
    }


}
