package com.company.product.libs.proxmox;

public final class ProxmoxConstants {

	private ProxmoxConstants() {
	}

	/**
	 * HTTP status codes that Proxmox VE answers with, each with a part of the reason phrase that it sends.
	 * 596 and 599 are the pseudo codes of the proxy that forwards a call to another cluster node.
	 */
	public enum API_RESPONSE_CODE {
		OK(200, "OK"),
		NO_CONTENT(204, "No Content"),
		BAD_REQUEST(400, "Parameter verification failed"),
		UNAUTHORIZED(401, "authentication failure"),
		FORBIDDEN(403, "Permission check failed"),
		NOT_FOUND(404, "Not Found"),
		METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
		INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
		NOT_EXIST(500, "does not exist"),
		NO_QEMU_AGENT_CONFIGURED(500, "No QEMU guest agent configured"),
		NO_QEMU_AGENT_RUNNING(500, "QEMU guest agent is not running"),
		STORAGE_FAILED_CREATION(500, "create storage failed"),
		SERVER_OVERLOAD(503, "Service Unavailable"),
		CONNECTION_TIME_OUT(596, "Connection timed out"),
		BROKEN_PIPE(596, "Broken pipe"),
		TOO_MANY_REDIRECTIONS(599, "Too many redirections");

		private final int value;
		private final String key;

		API_RESPONSE_CODE(int value, String key) {
			this.value = value;
			this.key = key;
		}

		public int getValue() {
			return value;
		}

		public String getKey() {
			return key;
		}
	}
}
