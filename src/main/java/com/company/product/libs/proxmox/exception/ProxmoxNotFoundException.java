/*
 * Signals that a requested resource was not found; the thrower supplies the message.
 */
package com.company.product.libs.proxmox.exception;

public class ProxmoxNotFoundException extends ProxmoxException {

	public ProxmoxNotFoundException(String message) {
		super(message);
	}
}
