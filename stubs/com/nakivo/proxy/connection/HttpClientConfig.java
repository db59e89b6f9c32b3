/*
 * Stand-in for the maker's HTTP client settings (com.nakivo.proxy.connection), which can't be had here.
 * Holds what ProxmoxConnection sets; HttpClientContext reads it.
 */
package com.nakivo.proxy.connection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class HttpClientConfig {
	private boolean https;
	private ProxyEndpointInfo proxyTransporter;
	private int connectTimeout; // ms
	private int readTimeout; // ms
	private String serverIP;
	private int serverPort;
}
