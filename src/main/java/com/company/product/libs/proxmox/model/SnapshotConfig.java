/*
 * Model of a snapshot's configuration; Gson fills the JSON fields, while the disk and network
 * lists are kept apart from JSON.
 */
package com.company.product.libs.proxmox.model;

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
public class SnapshotConfig {
	private String name;
	private String description;
	private String parent;
	private Long snaptime;
	private String vmstate;
	private Long memory;
	private Integer sockets;
	private Integer cores;
	@SerializedName("ostype")
	private String osType;
	private String smbios1;
	private String digest;

	/**
	 * transient, so Gson skips these lists both ways and they stay null until set.
	 */
	private transient List<VirtualDisk> disks;

	private transient List<VirtualNic> networks;
}
