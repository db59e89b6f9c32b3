/*
 * Model of a task's status: its upid, node, process start figures and type, plus status and
 * exitstatus strings.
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
public class TaskStatus {
	private String upid;
	private String node;
	private Long pid;
	private Long pstart;
	private Long starttime;
	private String type;
	private String id;
	private String user;
	private String status;
	private String exitstatus;
}
