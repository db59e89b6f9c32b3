/*
 * Wraps a failing HTTP status with text, so status 404 with "gone" reads "HTTP 404: gone".
 */
package com.company.product.libs.proxmox.exception;

import lombok.Getter;

@Getter
public class HttpException extends ProxmoxException {
	private final int statusCode;

	public HttpException(int statusCode, String message) {
		super("HTTP " + statusCode + ": " + message);
		this.statusCode = statusCode;
	}
}
