/*
 * Immutable result of one call: status code, body text, headers as name-to-values lists, and the
 * reason phrase.
 */
package com.company.product.libs.proxmox.service.connection;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class ProxmoxHttpResponse {
	private final int statusCode;
	private final String content;
	private final Map<String, List<String>> headers;
	private final String reason;
}
