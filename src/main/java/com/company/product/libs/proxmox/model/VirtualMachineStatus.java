/*
 * Gson model of a VM's status with id, name, state, agent, cpus, memory and uptime.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMachineStatus {
	/**
	 * The JSON key vmid fills vmId; without this annotation Gson would look for a key named vmId
	 * and leave the field null.
	 */
	@SerializedName("vmid")
	private Long vmId;
	private String name;
	private String status;
	private String qmpstatus;
	private String lock;
	private Integer agent;
	private Integer cpus;
	private Long maxmem;
	private Long uptime;
}
