/*
 * Gson model of firewall options; the flags are Integer, so a key absent from the JSON stays null
 * rather than 0, and the log_level and policy keys map through @SerializedName.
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
public class FirewallOption {
	private Integer enable;
	private Integer dhcp;
	private Integer ipfilter;
	private Integer macfilter;
	private Integer ndp;
	private Integer radv;
	@SerializedName("log_level_in")
	private String logLevelIn;
	@SerializedName("log_level_out")
	private String logLevelOut;
	@SerializedName("policy_in")
	private String policyIn;
	@SerializedName("policy_out")
	private String policyOut;
}
