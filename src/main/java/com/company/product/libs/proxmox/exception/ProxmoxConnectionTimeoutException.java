/*
 * Signals a connection timeout, with a message that the thrower supplies.
 */
package com.company.product.libs.proxmox.exception;

public class ProxmoxConnectionTimeoutException extends ProxmoxException {

	public ProxmoxConnectionTimeoutException(String message) {
		super(message);
	}
}
