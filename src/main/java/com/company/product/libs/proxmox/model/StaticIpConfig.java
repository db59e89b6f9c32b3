/*
 * Mutable holder for one static address setting, with Lombok-generated chained setters that each
 * return the instance.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class StaticIpConfig {
	private String ip;
	private String gw;
	private int prefix;
}
