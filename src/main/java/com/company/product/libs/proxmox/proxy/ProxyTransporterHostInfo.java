package com.company.product.libs.proxmox.proxy;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The proxy (transporter) host through which the connection to Proxmox VE goes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProxyTransporterHostInfo {
	private String host;
	private int port;
	private String key;
	private String fingerprint;
	private String uuid;
	private boolean activeDirectConnect;
}
