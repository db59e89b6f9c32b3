/*
 * Gathers a VM's firewall aliases, IP sets, rules and options as raw JSON, as getFirewallConfig
 * returns them together.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FirewallConfig {
	private JsonObject aliases;
	private JsonObject ipSet;
	private JsonObject rules;
	private JsonObject options;
}
