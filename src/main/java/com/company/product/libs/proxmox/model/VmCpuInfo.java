/*
 * Holds the CPU type and flag settings of a VM's cpu config; each flag keeps its whole token with
 * the sign, such as -spec-ctrl in specCtrl or +pdpe1gb in pdpe1gb.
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
public class VmCpuInfo {
	private String type;
	private String nestedVirt;
	private String mdClear;
	private String pcId;
	private String specCtrl;
	private String ssbd;
	private String ibpb;
	private String virtSsbd;
	private String amdSsbd;
	private String amdNoSsb;
	private String pdpe1gb;
	private String hvTlbFlush;
	private String hvEvmcs;
	private String aes;
}
