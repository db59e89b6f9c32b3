package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One item of /qemu/{vmid}/pending: the current value of a config key, the value that is pending for it,
 * and whether its removal is pending (delete 1, or 2 to force it).
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class VirtualMachinePendingElement {
	private String key;
	private String pending;
	private Integer delete;
	private String value;

	public boolean isPending() {
		return pending != null;
	}

	public boolean isDelete() {
		return delete != null && delete > 0;
	}

	@Override
	public String toString() {
		return key + "=" + value + (isPending() ? " (pending: " + pending + ")" : "") + (isDelete() ? " (delete)" : "");
	}
}
