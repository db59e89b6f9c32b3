/*
 * Immutable description of one API call, built only through static factories that fix the method,
 * the url, an optional JSON body and optional header names. Callers read it back through the
 * getters.
 */
package com.company.product.libs.proxmox.service.connection;

import lombok.Getter;

@Getter
public class ProxmoxHttpRequest {

	public enum REQUEST_METHOD {
		GET, POST, PUT, DELETE
	}

	private static final String JSON_CONTENT_TYPE = "application/json";

	private final String url;
	private final REQUEST_METHOD method;
	private final String content;
	private final String[] returnHeaders;

	/**
	 * Private, so every instance comes from a factory; GET and DELETE never carry content, and
	 * only one POST overload sets returnHeaders.
	 */
	private ProxmoxHttpRequest(REQUEST_METHOD method, String url, String content, String[] returnHeaders) {
		this.method = method;
		this.url = url;
		this.content = content;
		this.returnHeaders = returnHeaders;
	}

	public static ProxmoxHttpRequest get(String url) {
		return new ProxmoxHttpRequest(REQUEST_METHOD.GET, url, null, null);
	}

	public static ProxmoxHttpRequest post(String url) {
		return new ProxmoxHttpRequest(REQUEST_METHOD.POST, url, null, null);
	}

	public static ProxmoxHttpRequest post(String url, String content) {
		return new ProxmoxHttpRequest(REQUEST_METHOD.POST, url, content, null);
	}

	/**
	 * Takes header names in returnHeaders and sends no body.
	 */
	public static ProxmoxHttpRequest post(String url, String[] returnHeaders) {
		return new ProxmoxHttpRequest(REQUEST_METHOD.POST, url, null, returnHeaders);
	}

	public static ProxmoxHttpRequest put(String url, String content) {
		return new ProxmoxHttpRequest(REQUEST_METHOD.PUT, url, content, null);
	}

	public static ProxmoxHttpRequest delete(String url) {
		return new ProxmoxHttpRequest(REQUEST_METHOD.DELETE, url, null, null);
	}

	/**
	 * The content type follows the body: null without content and application/json with it, so a
	 * bodyless POST reports none.
	 */
	public String getContentType() {
		return content == null ? null : JSON_CONTENT_TYPE;
	}
}
