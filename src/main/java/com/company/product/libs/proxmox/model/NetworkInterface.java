/*
 * Gson model of a guest network interface and its addresses; each element of ip-addresses becomes
 * a nested IpAddress, while statistics stays a raw JsonObject.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonObject;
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
public class NetworkInterface {
	private String name;
	@SerializedName("hardware-address")
	private String hardwareAddress;
	@SerializedName("ip-addresses")
	private List<IpAddress> ipAddresses;
	private JsonObject statistics;

	@Getter
	@Setter
	@ToString
	@Accessors(chain = true)
	public static class IpAddress {
		@SerializedName("ip-address")
		private String ipAddress;
		@SerializedName("ip-address-type")
		private String ipAddressType;
		/**
		 * Boxed, so an address without a prefix key keeps null here.
		 */
		private Integer prefix;
	}
}
