package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Cluster {
	// one entry of /cluster/status: the cluster itself, or a node where there is no cluster
	private String id;
	private String name;
	private String type;
	private Integer nodes;
	private Integer quorate;
	private Integer version;
	private String ip;
	private String level;
	private Integer local;
	private Integer nodeid;
	private Integer online;
}
