/*
 * Drives ProxmoxService against a MockWebServer that answers each call with a queued status line
 * and body, checking which exception or result each status and reason phrase gives. Each answer
 * call queues one response, taken by the next request in order, so every assert must directly
 * follow its own answer.
 */
package com.company.product.libs.proxmox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.HttpException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxConnectionTimeoutException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How ProxmoxService maps the status and reason of an answer, each answer queued on a plain HTTPS server.
 */
class ErrorMappingTest {
	private final MockWebServer server = new MockWebServer();
	private ProxmoxService service;

	@BeforeEach
	void start() throws Exception {
		// Serves HTTPS with a freshly generated certificate.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(new HeldCertificate.Builder().build()).build().sslSocketFactory());
		server.start();
		// The user string is token-style, so the service makes no login call and the first queued
		// answer goes to the first API call.
		service = new ProxmoxService("127.0.0.1", server.getPort(), "root@pam!ci=x", null);
	}

	@AfterEach
	void stop() throws Exception {
		service.close();
		server.close();
	}

	private void answer(String status, String body) {
		// The reason phrase after the code is part of what the service maps, so each status string
		// carries the text of the case under test.
		server.enqueue(new MockResponse.Builder().status("HTTP/1.1 " + status).body(body).build());
	}

	@Test
	void mapsStatusAndReasonToExceptions() throws Exception {
		// A 401 with an empty body maps to AuthInvalidException.
		answer("401 No ticket", "");
		assertThrows(AuthInvalidException.class, service::getVersion);
		// A 403 maps to AccessForbiddenException.
		answer("403 Permission check failed (/vms/140, VM.Audit)", "{\"data\":null}");
		assertThrows(AccessForbiddenException.class, service::getVersion);
		// A 500 whose reason contains does not exist is read as a missing object rather than a
		// server fault.
		answer("500 Configuration file 'nodes/proxmox01/qemu-server/999.conf' does not exist", "{\"data\":null}");
		assertThrows(ProxmoxNotFoundException.class, service::getVersion);
		// A 400 whose body names a missing storage is also not found, so the body is read as well
		// as the status line.
		answer("400 Parameter verification failed.", "{\"errors\":{\"storage\":\"No such storage 'x'\"},\"data\":null}");
		assertThrows(ProxmoxNotFoundException.class, service::getVersion);
		// A bare 500, and a 404 with an HTML body, are both reported as
		// InvalidTargetHostException.
		answer("500 Internal Server Error", "");
		assertThrows(InvalidTargetHostException.class, service::getVersion);
		answer("404 Not Found", "<html></html>");
		assertThrows(InvalidTargetHostException.class, service::getVersion);
		// A 502, which has no case of its own here, falls through to HttpException carrying the
		// code.
		answer("502 Bad Gateway", "{\"data\":null}");
		assertEquals(502, assertThrows(HttpException.class, service::getVersion).getStatusCode());
	}

	@Test
	void agentProblemsAreLeftToTheCallerAndProxyTimeoutsAreThrown() throws Exception {
		VirtualMachineRequest vm = new VirtualMachineRequest("proxmox01", "140");
		// Guest agent 500s are not thrown: qemuGuestAgentStatus returns the reason, and
		// getThawStatus puts it in status.
		answer("500 QEMU guest agent is not running", "{\"data\":null}");
		assertEquals("QEMU guest agent is not running", service.qemuGuestAgentStatus(vm).getReason());
		answer("500 No QEMU guest agent configured", "{\"data\":null}");
		assertEquals("No QEMU guest agent configured", service.getThawStatus(vm).getStatus());
		// A 596, the proxy timeout code listed in ProxmoxConstants, is thrown as
		// ProxmoxConnectionTimeoutException even from getThawStatus.
		answer("596 Connection timed out", "");
		assertThrows(ProxmoxConnectionTimeoutException.class, () -> service.getThawStatus(vm));
	}
}
