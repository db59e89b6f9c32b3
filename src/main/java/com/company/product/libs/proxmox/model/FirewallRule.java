/*
 * Gson model of one firewall rule; pos, enable and the other boxed fields stay null when their key
 * is absent, and the key icmp-type fills icmpType.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FirewallRule {
	private Integer pos;
	private String type;
	private String action;
	private Integer enable;
	private String iface;
	private String source;
	private String dest;
	private String proto;
	private String sport;
	private String dport;
	private String macro;
	private String log;
	@SerializedName("icmp-type")
	private String icmpType;
	private String comment;
	private String digest;
}
