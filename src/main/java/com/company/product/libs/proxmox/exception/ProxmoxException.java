/*
 * Checked exception that the other exception classes here extend, so one catch covers them all;
 * each constructor passes its message and cause on to Exception.
 */
package com.company.product.libs.proxmox.exception;

public class ProxmoxException extends Exception {

	public ProxmoxException() {
		super();
	}

	public ProxmoxException(String message) {
		super(message);
	}

	public ProxmoxException(Throwable cause) {
		super(cause);
	}

	public ProxmoxException(String message, Throwable cause) {
		super(message, cause);
	}
}
