/*
 * One firewall alias, a named CIDR; the tests create one and read the list back as these objects.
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
public class FirewallAlias {
	private String name;
	private String cidr;
	private String comment;
	private String digest;
}
