/*
 * Model of a version answer with four strings: version, release, repoid and console.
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
public class GetVersionResponse {
	private String version;
	private String release;
	private String repoid;
	private String console;
}
