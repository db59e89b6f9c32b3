/*
 * Stand-in for the maker's proxy endpoint (com.nakivo.proxy.connection), which can't be had here.
 * HttpClientContext sends through it as a plain HTTP proxy at host:port; the key, fingerprint, uuid and
 * direct-connect flag of the maker's transporter protocol are kept but not used.
 */
package com.nakivo.proxy.connection;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProxyEndpointInfo {
	private final String host;
	private final int port;
	private final String key;
	private final String fingerprint;
	private final String uuid;
	private final boolean activeDirectConnect;
}
