/*
 * Groups the node, vm id, disk protocol, path and size of a disk request, all as strings.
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
public class VirtualDiskRequest {
	private String node;
	private String vmId;
	private String diskProtocol;
	private String diskPath;
	private String size;
}
