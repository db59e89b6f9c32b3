/*
 * Model of one snapshot list entry; vmstate and running are Integer values that stay null when
 * absent.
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
public class Snapshot {
	private String name;
	private String description;
	private String parent;
	private Long snaptime;
	private Integer vmstate;
	private Integer running;
}
