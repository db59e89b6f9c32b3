/*
 * Signals that the contacted server did not answer as a Proxmox VE API.
 */
package com.company.product.libs.proxmox.exception;

public class InvalidTargetHostException extends ProxmoxException {

	public InvalidTargetHostException() {
		super("Invalid target host: the server is not a Proxmox VE API");
	}
}
