/*
 * Sends one plain-text message per call through jakarta.mail, building a new Session from the SMTP
 * host and port each time. The single shared INSTANCE holds no state of its own.
 */
package net.dratenix.nojs.services.email;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * Sends plain-text mail through the SMTP server at SMTP_HOST:SMTP_PORT, from SMTP_SENDER.
 */
public class EmailWebService {

    /**
     * Read once when the class loads; a later change to the environment is not seen.
     */
    private static String smtpHost = System.getenv("SMTP_HOST");
    private static String smtpPort = System.getenv("SMTP_PORT");
    private static String smtpSender = System.getenv("SMTP_SENDER");

    public static final EmailWebService INSTANCE = new EmailWebService();

    private EmailWebService() {
    }

    public void send(String to, String subject, String body) {
        try {
            Properties properties = new Properties();
            // Properties rejects null values, so an unset SMTP_HOST or SMTP_PORT fails here with a
            // NullPointerException, rethrown as IllegalStateException.
            properties.put("mail.smtp.host", smtpHost);
            properties.put("mail.smtp.port", smtpPort);

            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(smtpSender));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
