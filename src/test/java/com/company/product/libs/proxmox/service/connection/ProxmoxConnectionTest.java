/*
 * Checks two things in ProxmoxConnection: which failed calls shouldRetry accepts, judged by path,
 * status code and message, and whether the debug log hides the login password. The second test
 * collects log messages through a handler on an anonymous logger. It then logs in twice against a
 * local PveStandIn on a free port. The debug setting is changed through a static call and would
 * outlast the test, so the finally block switches it off again.
 */
package com.company.product.libs.proxmox.service.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.proxmox.service.ProxmoxService;

import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import pve.PveStandIn;

class ProxmoxConnectionTest {

	@Test
	void retriesOnlyTheProxyAndOverloadFailures() {
		assertTrue(ProxmoxConnection.shouldRetry("/api2/json/version", 599, "Too many redirections"));
		assertTrue(ProxmoxConnection.shouldRetry("/api2/json/version", 503, "Service Unavailable"));
		assertTrue(ProxmoxConnection.shouldRetry("/api2/json/version", 596, "Broken pipe"));
		assertTrue(ProxmoxConnection.shouldRetry("/api2/json/version", 596, "Connection timed out"));
		// Code 596 is retried for broken pipe and timeout but not for a TLS handshake failure, so
		// the message decides as well as the code.
		assertFalse(ProxmoxConnection.shouldRetry("/api2/json/version", 596, "TLS handshake failed"));
		// A 500 is retried only for the cfs lock timeout; a storage that is already defined is a
		// lasting error.
		assertTrue(ProxmoxConnection.shouldRetry("/api2/json/storage", 500, "create storage failed: error with cfs lock 'file-storage_cfg': got lock request timeout"));
		assertFalse(ProxmoxConnection.shouldRetry("/api2/json/storage", 500, "storage 'nfs2' already defined"));
		// The fsfreeze paths are refused even with the code and message that /version retries.
		assertFalse(ProxmoxConnection.shouldRetry("/api2/json/nodes/n/qemu/1/agent/fsfreeze-freeze", 596, "Connection timed out"));
		assertFalse(ProxmoxConnection.shouldRetry("/api2/json/nodes/n/qemu/1/agent/fsfreeze-status", 503, "Service Unavailable"));
	}

	@Test
	void debugLogMasksThePasswordUnlessAskedNotTo() throws Exception {
		StringBuilder log = new StringBuilder();
		Logger logger = Logger.getAnonymousLogger();
		// Without this the records would also reach the root logger's console handler.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.append(record.getMessage()).append('\n');
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// Port 0 makes the server take a free port, and the credentials match the user and
		// password given here, so the login succeeds.
		try (PveStandIn standIn = new PveStandIn(Path.of("stubs/pve-data.json"), "root@pam", "s3cret", "root@pam!ci=x").start(0)) {
			ProxmoxConnection.setDebugMode(true, false, logger);
			new ProxmoxService("127.0.0.1", standIn.getPort(), "root", "s3cret", null).close();
			assertTrue(log.toString().contains("\"password\":\"[*********]\""), log.toString());
			assertFalse(log.toString().contains("s3cret"));
			// The second flag asks for the password to be logged as sent.
			ProxmoxConnection.setDebugMode(true, true, logger);
			new ProxmoxService("127.0.0.1", standIn.getPort(), "root", "s3cret", null).close();
			assertTrue(log.toString().contains("\"password\":\"s3cret\""));
		} finally {
			ProxmoxConnection.setDebugMode(false, false, null);
		}
	}
}
