/*
 * Signals rejected credentials, ticket or API token, using a fixed message and no cause.
 */
package com.company.product.libs.proxmox.exception;

public class AuthInvalidException extends ProxmoxException {

	public AuthInvalidException() {
		super("Authentication failed: invalid credentials, ticket or API token");
	}
}
