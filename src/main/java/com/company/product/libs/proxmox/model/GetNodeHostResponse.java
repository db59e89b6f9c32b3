/*
 * Holds a list of host strings, which is null until it is set.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetNodeHostResponse {
	private List<String> hosts;
}
