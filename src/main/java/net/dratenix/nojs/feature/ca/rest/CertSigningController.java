/*
 * Exposes two POST endpoints under /issue that work as a pair through the shared
 * CertSigningService. /pin stores a one-time pin for a client name and secret and emails that pin
 * to the client. /certificate then takes the name, pin, secret and a CSR; if the challenge passes,
 * the CSR is signed for the request's Host header and returned Base64-encoded in a JSON map.
 * Failures and errors both become a 400 response built by fail.
 */
package net.dratenix.nojs.feature.ca.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Base64;
import java.util.HashMap;

import net.dratenix.nojs.feature.ca.service.CertSigningService;

@Path("/issue")
public class CertSigningController {

	/**
	 * Uses the singleton so that pins recorded by /pin can be checked by /certificate.
	 */
	private final CertSigningService certSigningService = CertSigningService.INSTANCE;

    public CertSigningController() {
	}

	@POST
	@Path("/certificate")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response issueCertificate(@Context HttpServletRequest request,
									 @QueryParam("clientName") String clientName,
									 @QueryParam("csr") String csr,
									 @QueryParam("secret") String secret,
									 @QueryParam("pin") String pin) {

		// The Host header value is passed on as the service name that the signer is built with.
		String hostname = request.getHeader("host");

		try {
			// A successful challenge removes the pin, so repeating the same request gets
			// "Permission denied".
			if (certSigningService.challenge(clientName, pin, secret)) {
				String certificate = certSigningService.issueCertificate(hostname, clientName, csr);
				// getBytes uses the platform default charset.
				String encodedCertificate = Base64.getEncoder().encodeToString(certificate.getBytes());

				return successWithCert(clientName, encodedCertificate);
			}

			return fail("Permission denied");

		} catch (Exception e) {
			// Any exception from the challenge or from signing, including the
			// IllegalStateException wrappers, gives this same message.
			return fail("Could not issue certificate");
		}
	}

	@POST
	@Path("/pin")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response provisionClient(@Context HttpServletRequest request,
									 						 				@QueryParam("clientName") String clientName,
									 						 				@QueryParam("secret") String secret) {

		// The pin goes out only by email and is never part of the response.
		certSigningService.provisionClientByEmail(clientName, secret);

		try {
			return success(clientName);

		} catch (Exception e) {
			return fail("Could not issue certificate");
		}
	}

	private static Response success(String clientName) {
		HashMap<String, String> response = new HashMap<>();
		response.put("clientName", clientName);

		return Response.status(Response.Status.OK).entity(response).build();
	}

	private static Response successWithCert(String clientName, String certificate) {
	    HashMap<String, String> response = new HashMap<>();
        response.put("clientName", clientName);
        response.put("certificate", certificate);
        
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * A refused challenge and an internal error both produce status 400 with code "0", told apart
	 * only by the description.
	 */
	private static Response fail(String message) {
		HashMap<String, String> errorResponse = new HashMap<>();
		errorResponse.put("code", "0");
		errorResponse.put("description", message);

		return Response.status(Response.Status.BAD_REQUEST).entity(errorResponse).build();
	}
}
