/*
 * Model of a node resource entry; cpu, mem and disk with their maxima, as well as uptime, are
 * numeric, and ssl_fingerprint maps to sslFingerprint.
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
public class Node {
	private String node;
	private String id;
	private String type;
	private String status;
	private Double cpu;
	private Integer maxcpu;
	private Long mem;
	private Long maxmem;
	private Long disk;
	private Long maxdisk;
	private Long uptime;
	private String level;
	@SerializedName("ssl_fingerprint")
	private String sslFingerprint;
}
