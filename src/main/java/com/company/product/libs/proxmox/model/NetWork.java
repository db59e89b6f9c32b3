/*
 * Gson model of a host network interface entry. IPv4 and IPv6 settings sit in parallel field sets,
 * beside bridge, bond and VLAN options whose snake_case or hyphenated keys map through
 * @SerializedName.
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
public class NetWork {
	private String iface;
	private String type;
	/**
	 * active, autostart and exists are Integer flags, so absent keys leave them null.
	 */
	private Integer active;
	private Integer autostart;
	private Integer exists;
	private String method;
	private String method6;
	private List<String> families;
	private String address;
	private String netmask;
	private String gateway;
	private String cidr;
	private String address6;
	private String netmask6;
	private String gateway6;
	private String cidr6;
	private Integer mtu;
	private Integer priority;
	private String comments;
	@SerializedName("bridge_ports")
	private String bridgePorts;
	@SerializedName("bridge_stp")
	private String bridgeStp;
	@SerializedName("bridge_fd")
	private String bridgeFd;
	@SerializedName("bridge_vlan_aware")
	private Integer bridgeVlanAware;
	@SerializedName("bond_mode")
	private String bondMode;
	/**
	 * slaves has no annotation, so it is filled only from a key named exactly slaves.
	 */
	private String slaves;
	@SerializedName("vlan-id")
	private Integer vlanId;
	@SerializedName("vlan-raw-device")
	private String vlanRawDevice;
}
