// Sets up the CA of Example.org on files (and in Vault, when VAULT_ENDPOINT is set),
// makes a CSR for client001 and signs it with the file CA.
import net.dratenix.certsigner.Client;
import net.dratenix.certsigner.ca.CaServer;
import net.dratenix.certsigner.strategy.file.FileBasedCertificateSigning;
import net.dratenix.certsigner.strategy.vault.VaultCaSetup;

new CaServer("Example.org").initializeCa("CN=root-cert, O=Example.org", "changeit");
new Client("Example.org", "client001").createCsr();
System.out.println(new FileBasedCertificateSigning("Example.org", "changeit").sign("client001"));
if (System.getenv("VAULT_ENDPOINT") != null) new VaultCaSetup("Example.org").initialize();
/exit
