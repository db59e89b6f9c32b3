/*
 * Result of starting a task: failed sets the reason and success sets upId, leaving the other field
 * null.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TaskResponse {
	private boolean success;
	private String upId;
	private String reason;

	public static TaskResponse failed(String reason) {
		return new TaskResponse().setSuccess(false).setReason(reason);
	}

	public static TaskResponse success(String upid) {
		return new TaskResponse().setSuccess(true).setUpId(upid);
	}

}
