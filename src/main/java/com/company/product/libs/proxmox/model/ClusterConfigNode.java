/*
 * Gson model of one cluster config node entry; @SerializedName maps the snake_case keys
 * quorum_votes and ring0_addr to camelCase fields.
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
public class ClusterConfigNode {
	private String node;
	private String name;
	/**
	 * Held as String; Gson also accepts a JSON number here and keeps its text.
	 */
	private String nodeid;
	@SerializedName("quorum_votes")
	private String quorumVotes;
	@SerializedName("ring0_addr")
	private String ring0Addr;
}
