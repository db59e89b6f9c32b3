/*
 * Holds one cloud-init ipconfig of a VM; toJsonData joins its set fields into key=value pairs in
 * the fixed order ip, gw, ip6, gw6.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CloudInitIpconfig {
	private String num;
	private String ip;
	private String gw;
	private String ip6;
	private String gw6;

	public String toJsonData() {
		StringBuilder sb = new StringBuilder();
		append(sb, "ip", getIp());
		append(sb, "gw", getGw());
		append(sb, "ip6", getIp6());
		append(sb, "gw6", getGw6());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String key, String value) {
		if (value != null) {
			// Null fields are skipped and a comma goes only between pairs, so only ip and gw set
			// give ip=A,gw=B, and no field set gives an empty string.
			sb.append(sb.length() == 0 ? "" : ",").append(key).append("=").append(value);
		}
	}
}
