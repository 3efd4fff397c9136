/*
 * Keeps one-time pins in memory and signs CSRs. provisionClientByEmail makes a random UUID pin,
 * stores a PBKDF2 form of the secret and the owner's name under it, and emails the pin. challenge
 * must then get the same name, pin and secret. On success it deletes both entries, so each pin
 * works once.
 */
package net.dratenix.nojs.feature.ca.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dratenix.certsigner.service.CertificateSigningService;
import net.dratenix.nojs.services.email.EmailWebService;

public class CertSigningService {
	public final static CertSigningService INSTANCE = new CertSigningService();

	private CertSigningService() {
	}
	
	/**
	 * Maps each pin to the derived secret that Challenges.check compares against.
	 */
	private static final Map<String, String> tempTokenCache = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Maps each pin to the name it was issued for.
	 */
	private static final Map<String, String> tempTokenOwners = Collections.synchronizedMap(new HashMap<>());

	public void provisionClientByEmail(String emailName, String secret) {
		try {
			String randomToken = UUID.randomUUID().toString();
			tempTokenCache.put(randomToken, Challenges.pbkdf2(secret));
			tempTokenOwners.put(randomToken, emailName);
			
			EmailWebService.INSTANCE.send(emailName, "[Pin Request]", "The pin for your request is: " + randomToken);

		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public boolean challenge(String clientName, String randomToken, String secret) {
		if (! isEnabled(clientName)) {
			return false;
		}
		
		// Fails for an unknown pin or one that has already been used.
		if (!tempTokenCache.containsKey(randomToken)) {
			return false;
		}

		// A pin issued for one name and presented with another fails here.
		if (!Objects.equals(tempTokenOwners.get(randomToken), clientName)) {
			return false;
		}
		
		if (Challenges.check(secret, tempTokenCache.get(randomToken))) {
			// A wrong secret leaves the pin in place for another try.
			tempTokenCache.remove(randomToken);
			tempTokenOwners.remove(randomToken);
			return true;
		}

		return false;
	}

	private boolean isEnabled(String clientName) {
		return true;
	}

	public String issueCertificate(String serviceName, String clientName, String csr) {
		try {
			// Builds a new signer on each call, using the service name from the caller.
			CertificateSigningService certificateSigningService = new CertificateSigningService(serviceName);

			return certificateSigningService.sign(clientName, csr);

		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

}
