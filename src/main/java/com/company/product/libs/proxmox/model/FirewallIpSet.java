/*
 * One firewall IP set; the tests show that detail is left out on create and that getFirewallConfig
 * fills it with the set's entries.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FirewallIpSet {
	private String name;
	private String comment;
	private String digest;
	// the answer of /firewall/ipset/{name}: the set's entries
	private String detail;
}
