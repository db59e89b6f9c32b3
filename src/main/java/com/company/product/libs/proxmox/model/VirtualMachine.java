/*
 * Gson model of a VM entry with its state, resource use and I/O counters; running-machine and
 * running-qemu map through @SerializedName, and ha stays a raw JsonObject.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMachine {
	private Long vmid;
	private String name;
	private String status;
	private String qmpstatus;
	private String lock;
	private String tags;
	/**
	 * template and agent are Integer, so an absent key reads as null rather than 0.
	 */
	private Integer template;
	private Integer agent;
	private Long pid;
	private Double cpu;
	private Integer cpus;
	private Long mem;
	private Long maxmem;
	private Long disk;
	private Long maxdisk;
	private Long diskread;
	private Long diskwrite;
	private Long netin;
	private Long netout;
	private Long uptime;
	@SerializedName("running-machine")
	private String runningMachine;
	@SerializedName("running-qemu")
	private String runningQemu;
	private JsonObject ha;
}
