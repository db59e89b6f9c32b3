/*
 * Model of one storage content entry with its volume id, format, sizes and vmid; verification
 * stays a raw JsonObject.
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
public class StorageContent {
	private String volid;
	private String content;
	private String format;
	private Long size;
	private Long used;
	private Integer vmid;
	private Long ctime;
	private String parent;
	private String notes;
	/**
	 * protected is a Java keyword, so this key maps to isProtected.
	 */
	@SerializedName("protected")
	private Integer isProtected;
	private JsonObject verification;
}
