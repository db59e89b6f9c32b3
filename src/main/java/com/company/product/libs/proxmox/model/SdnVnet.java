/*
 * Gson model of an SDN vnet, with zone, type, tag and boxed Integer flags.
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
public class SdnVnet {
	private String vnet;
	private String zone;
	private String type;
	private String alias;
	private Integer tag;
	private Integer vlanaware;
	/**
	 * The JSON key isolate-ports fills the field isolate, so the two names differ.
	 */
	@SerializedName("isolate-ports")
	private Integer isolate;
	private String state;
	private String digest;
}
