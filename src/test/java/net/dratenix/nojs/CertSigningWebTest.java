/*
 * Runs the nojs Jersey application in embedded Jetty, backed by the Vault root and a GreenMail
 * SMTP server. A client first POSTs /issue/pin with its address and secret, takes the PIN from the
 * mail GreenMail receives, then POSTs /issue/certificate with CSR, secret and PIN. The tests check
 * that the issued certificate verifies against the root and that a reused PIN is refused. They
 * also check that a wrong secret and another client's PIN are refused with status 400.
 */
package net.dratenix.nojs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import net.dratenix.certsigner.Client;
import net.dratenix.certsigner.VaultStandIn;
import net.dratenix.certsigner.util.Serde;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class CertSigningWebTest {

    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(Integer.parseInt(System.getenv("SMTP_PORT")), System.getenv("SMTP_HOST"), "smtp"));

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Server jetty;

    @BeforeAll
    static void start() throws Exception {
        // Vault and its root are started before Jetty, so they exist before any request.
        VaultStandIn.start();
        // Port 0 lets Jetty pick a free port; post reads it back through jetty.getURI().
        jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplication(new NojsApplication()))), "/*");
        jetty.setHandler(context);
        jetty.start();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    @Test
    void mailsAPinThenIssuesACertificateForIt() throws Exception {
        String pin = requestPin("alice@example.org", "s3cret");
        String csr = new Client("Example.org", "alice").createCsr();

        HttpResponse<String> response = issue("alice@example.org", csr, "s3cret", pin);

        assertEquals(200, response.statusCode());
        String certificate = new String(Base64.getDecoder().decode(new JSONObject(response.body()).getString("certificate")));
        Serde.readX509Certificate(certificate).verify(VaultStandIn.rootCertificate().getPublicKey());
        // The same PIN sent a second time is expected to fail, so a PIN serves one issue only.
        assertEquals(400, issue("alice@example.org", csr, "s3cret", pin).statusCode());
    }

    @Test
    void refusesAWrongSecretAndAnotherClientsPin() throws Exception {
        String pin = requestPin("bob@example.org", "s3cret");
        String csr = new Client("Example.org", "bob").createCsr();

        HttpResponse<String> wrongSecret = issue("bob@example.org", csr, "guess", pin);
        assertEquals(400, wrongSecret.statusCode());
        // The error body is JSON whose description field names the reason.
        assertEquals("Permission denied", new JSONObject(wrongSecret.body()).getString("description"));
        // Bob's PIN under Eve's address must not issue a certificate.
        assertEquals(400, issue("eve@example.org", csr, "s3cret", pin).statusCode());
    }

    private static String requestPin(String clientName, String secret) throws Exception {
        assertEquals(200, post("/issue/pin?clientName=" + clientName + "&secret=" + secret).statusCode());
        // Each test uses its own address, so the first message received for it is that test's PIN
        // mail.
        String body = GreenMailUtil.getBody(MAIL.getReceivedMessagesForDomain(clientName)[0]);
        // The PIN is the trimmed text after the first ": ", so a body "PIN: 4711\r\n" gives
        // "4711".
        return body.substring(body.indexOf(": ") + 2).trim();
    }

    private static HttpResponse<String> issue(String clientName, String csr, String secret, String pin) throws Exception {
        // Base64 contains +, / and =, so it is URL-encoded; an unencoded + would arrive as a
        // space.
        String base64Csr = Base64.getEncoder().encodeToString(csr.getBytes());
        return post("/issue/certificate?clientName=" + clientName + "&csr=" + URLEncoder.encode(base64Csr, StandardCharsets.UTF_8) + "&secret=" + secret + "&pin=" + pin);
    }

    private static HttpResponse<String> post(String pathAndQuery) throws Exception {
        // Every parameter travels in the query string, and the POST has an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + jetty.getURI().getPort() + pathAndQuery))
                .header("Host", "Example.org")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
