/*
 * Signals that a permission check was refused, using a fixed message and no cause.
 */
package com.company.product.libs.proxmox.exception;

public class AccessForbiddenException extends ProxmoxException {

	public AccessForbiddenException() {
		super("Access forbidden: permission check failed");
	}
}
