/*
 * Model of a node status answer; scalar figures are typed, while nested sections such as cpuinfo,
 * memory and boot-info stay raw Gson JsonObjects that callers read by key.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetNodeStatusResponse {
	private Double cpu;
	private Double wait;
	private Long uptime;
	private String kversion;
	private String pveversion;
	/**
	 * A list of strings, so each load value keeps its text form.
	 */
	private List<String> loadavg;
	private JsonObject cpuinfo;
	private JsonObject memory;
	private JsonObject swap;
	private JsonObject rootfs;
	@SerializedName("boot-info")
	private JsonObject bootInfo;
	@SerializedName("current-kernel")
	private JsonObject currentKernel;
}
