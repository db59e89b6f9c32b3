/*
 * Gson model of guest operating system information. A hyphenated key such as pretty-name or
 * kernel-release reaches its camelCase field only through @SerializedName, so removing an
 * annotation leaves that field null.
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
public class OsInfo {
	private String id;
	private String name;
	@SerializedName("pretty-name")
	private String prettyName;
	private String version;
	@SerializedName("version-id")
	private String versionId;
	@SerializedName("kernel-release")
	private String kernelRelease;
	@SerializedName("kernel-version")
	private String kernelVersion;
	private String machine;
	private String variant;
	@SerializedName("variant-id")
	private String variantId;
}
