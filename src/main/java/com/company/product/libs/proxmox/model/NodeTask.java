/*
 * Model of one node task entry: the upid, process and time figures as Long, owner, type and status
 * strings, and an Integer saved value.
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
public class NodeTask {
	private String upid;
	private String node;
	private Long pid;
	private Long pstart;
	private Long starttime;
	private Long endtime;
	private String type;
	private String id;
	private String user;
	private String status;
	private Integer saved;
}
