/*
 * Tests ProxmoxApiUtils' parsers of Proxmox VM config text. Covered are disk entries, with their
 * size units and linked-clone volume names, and NIC and cloud-init ipconfig strings, with their
 * toJsonData round trip. The node hosts file, CPU type and flags, and a pending-config answer
 * whose data is not a list are covered too. Each test feeds literal text and checks the getters of
 * the returned models.
 */
package com.company.product.libs.proxmox.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProxmoxApiUtilsTest {

	@Test
	void diskSizesAreInKibInEachUnitAndTpmStateMayBeInBytes() {
		// Sizes come back in KiB: 2T is 2×1024×1024×1024, 3G is 3×1024×1024, 5M is 5×1024, and
		// 528K stays 528.
		assertEquals(2L * 1024 * 1024 * 1024, ProxmoxApiUtils.parseDiskInfo("scsi0", "local-lvm:vm-1-disk-0,size=2T").getSize());
		assertEquals(3L * 1024 * 1024, ProxmoxApiUtils.parseDiskInfo("scsi0", "local-lvm:vm-1-disk-0,size=3G").getSize());
		assertEquals(5L * 1024, ProxmoxApiUtils.parseDiskInfo("scsi0", "local-lvm:vm-1-disk-0,size=5M").getSize());
		assertEquals(528L, ProxmoxApiUtils.parseDiskInfo("efidisk0", "local-lvm:vm-1-disk-1,efitype=4m,size=528K").getSize());
		// A tpmstate size with no unit is read as bytes: 4194304 is kept by getSizeInBytes and
		// gives 4194304/1024 = 4096 in getSize.
		VirtualDisk tpm = ProxmoxApiUtils.parseDiskInfo("tpmstate0", "local-lvm:vm-1-disk-2,size=4194304,version=v2.0");
		assertEquals(4194304L, tpm.getSizeInBytes());
		assertEquals(4096L, tpm.getSize());
		// A drive with no size option gives 0 rather than failing, and other options such as media
		// are still read.
		VirtualDisk noSize = ProxmoxApiUtils.parseDiskInfo("ide2", "none,media=cdrom");
		assertEquals(0L, noSize.getSize());
		assertEquals("cdrom", noSize.getMedia());
	}

	@Test
	void baseImageVolumesNameTheCloneAndItsStorage() {
		// In a linked-clone volume the part after the slash is the disk itself, so the base image
		// name is dropped and the storage prefix kept.
		VirtualDisk linked = ProxmoxApiUtils.parseDiskInfo("scsi0", "local-lvm:base-200-disk-0/vm-141-disk-0,size=16G");
		assertEquals("local-lvm:vm-141-disk-0", linked.getUuid());
		assertEquals("local-lvm", linked.getStorage());
		// The qcow2 form lists the base path and then the clone path; the uuid joins the storage
		// with the clone path, and the format comes from the file extension.
		VirtualDisk qcow2 = ProxmoxApiUtils.parseDiskInfo("scsi1", "local:200/base-200-disk-1.qcow2/141/vm-141-disk-1.qcow2,size=8G");
		assertEquals("local:141/vm-141-disk-1.qcow2", qcow2.getUuid());
		assertEquals("qcow2", qcow2.getFormat());
		assertEquals("local", qcow2.getStorage());
		// A volume without a base part is kept as written.
		assertEquals("nfs:140/vm-140-disk-0.raw", ProxmoxApiUtils.parseDiskInfo("scsi2", "nfs:140/vm-140-disk-0.raw,size=1G").getUuid());
	}

	@Test
	void nicWithoutOptionsHasModelAndMacOnly() {
		VirtualNic nic = ProxmoxApiUtils.parseNicInfo("net0", "virtio=BC:24:11:5E:01:01");
		assertEquals("virtio", nic.getModel());
		assertEquals("BC:24:11:5E:01:01", nic.getMac());
		assertNull(nic.getBridge());
		// With no options after the MAC, toJsonData gives back exactly the input string.
		assertEquals("virtio=BC:24:11:5E:01:01", nic.toJsonData());
	}

	@Test
	void nodeHostsLeaveCommentsAndLoopbackOutAndReadTabSeparatedLines() {
		JsonObject hosts = new JsonObject();
		hosts.addProperty("data", "127.0.0.1 localhost\n192.0.2.11 pve1.lab pve1\n192.0.2.12\tpve2.lab pve2\n\n"
				+ "# The following lines are desirable for IPv6 capable hosts\n::1     ip6-localhost ip6-loopback\n");
		assertEquals(List.of("192.0.2.11", "192.0.2.12"), ProxmoxApiUtils.parseNodeHosts(hosts));
	}

	@Test
	void cloudInitConfigReadsBothFamilies() {
		// ip=dhcp comes with no gw, so getGw is null, and toJsonData rebuilds the string in the
		// same order.
		CloudInitIpconfig ipconfig = ProxmoxApiUtils.parseCloudInitIpconfig("1", "ip=dhcp,ip6=2001:db8::5/64,gw6=2001:db8::1");
		assertEquals("1", ipconfig.getNum());
		assertEquals("dhcp", ipconfig.getIp());
		assertNull(ipconfig.getGw());
		assertEquals("2001:db8::5/64", ipconfig.getIp6());
		assertEquals("ip=dhcp,ip6=2001:db8::5/64,gw6=2001:db8::1", ipconfig.toJsonData());
	}

	@Test
	void cpuTypeWithAndWithoutFlags() {
		JsonObject config = new JsonObject();
		// Flags are split on ';' and each goes to its own getter with its sign kept.
		config.addProperty("cpu", "host,flags=+aes;+amd-no-ssb;+hv-evmcs");
		VmCpuInfo cpu = ProxmoxApiUtils.getVmCpuInfo(config);
		assertEquals("host", cpu.getType());
		assertEquals("+aes", cpu.getAes());
		assertEquals("+amd-no-ssb", cpu.getAmdNoSsb());
		assertEquals("+hv-evmcs", cpu.getHvEvmcs());
		assertNull(cpu.getPcId());
		// addProperty replaces the cpu value. +virt-ssbd must not fill getSsbd, so flag names are
		// matched whole.
		config.addProperty("cpu", "host,flags=+virt-ssbd");
		cpu = ProxmoxApiUtils.getVmCpuInfo(config);
		assertNull(cpu.getSsbd());
		assertEquals("+virt-ssbd", cpu.getVirtSsbd());
		config.addProperty("cpu", "host,flags=-ssbd");
		assertEquals("-ssbd", ProxmoxApiUtils.getVmCpuInfo(config).getSsbd());
		// With no comma the whole value is the type.
		config.addProperty("cpu", "kvm64");
		assertEquals("kvm64", ProxmoxApiUtils.getVmCpuInfo(config).getType());
		// A config without a cpu key gives a null type instead of an exception.
		assertNull(ProxmoxApiUtils.getVmCpuInfo(new JsonObject()).getType());
	}

	@Test
	void pendingAnswerThatIsNotAListIsRefused() {
		RuntimeException error = assertThrows(RuntimeException.class,
				() -> ProxmoxApiUtils.getVirtualMachinePendingConfig("{\"data\":\"<html>proxy error</html>\"}"));
		// The non-list answer appears in the message with its HTML escaped.
		assertTrue(error.getMessage().contains("&lt;html&gt;proxy error"), error.getMessage());
	}
}
