/*
 * Holds two strings, num and value, as one host PCI entry.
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
public class HostPCI {
	private String num;
	private String value;
}
