/*
 * Model of a disk volume's content details; protected, a Java keyword, is filled into isProtected
 * through @SerializedName.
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
public class VirtualDiskContent {
	private String path;
	private String format;
	private Long size;
	private Long used;
	private String notes;
	@SerializedName("protected")
	private Integer isProtected;
}
