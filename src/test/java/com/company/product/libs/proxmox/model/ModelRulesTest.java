/*
 * Checks the model rules that need no server: how a pending-config answer becomes a
 * VirtualMachineConfig, how that config writes its devices back as config strings, how a VM UUID
 * is derived, and how Storage classes its types. Each test parses fixed JSON through
 * ProxmoxApiUtils or JsonUtils and asserts on the result.
 */
package com.company.product.libs.proxmox.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModelRulesTest {
	/**
	 * A pending answer that mixes settled keys, keys with a pending value (memory, net1), a key
	 * that exists only as pending (scsi1), an unused disk, and a removal marked with delete 1
	 * (serial0).
	 */
	private static final String PENDING = "{\"data\":["
			+ "{\"key\":\"name\",\"value\":\"web01\"},"
			+ "{\"key\":\"memory\",\"value\":2048,\"pending\":4096},"
			+ "{\"key\":\"scsi0\",\"value\":\"local-lvm:vm-140-disk-0,cache=writeback,iothread=1,ssd=1,size=32G\"},"
			+ "{\"key\":\"scsi1\",\"pending\":\"local-lvm:vm-140-disk-9,size=1G\"},"
			+ "{\"key\":\"unused0\",\"value\":\"local-lvm:vm-140-disk-3\"},"
			+ "{\"key\":\"net0\",\"value\":\"virtio=BC:24:11:5E:00:01,bridge=vmbr0,firewall=1\"},"
			+ "{\"key\":\"net1\",\"value\":\"e1000=BC:24:11:5E:00:02\",\"pending\":\"e1000=BC:24:11:5E:00:02,bridge=vmbr1\"},"
			+ "{\"key\":\"ipconfig0\",\"value\":\"ip=192.0.2.140/24,gw=192.0.2.1\"},"
			+ "{\"key\":\"serial0\",\"value\":\"socket\",\"delete\":1},"
			+ "{\"key\":\"smbios1\",\"value\":\"uuid=6f1f4a52-3c8e-4d7a-9b1e-2a5c8e7d9f10,manufacturer=QEMU\"}]}";

	@Test
	void pendingConfigLeavesPendingDevicesOutAndListsTheUndefinedElements() {
		VirtualMachinePendingConfig pending = ProxmoxApiUtils.getVirtualMachinePendingConfig(PENDING);
		// convertToVirtualMachineConfig keeps current values: memory stays 2048, not the pending
		// 4096, and scsi1, which has no current value, yields no disk.
		VirtualMachineConfig config = pending.convertToVirtualMachineConfig();
		assertEquals("web01", config.getName());
		assertEquals(2048L, config.getMemory());
		assertEquals(List.of("scsi0"), config.getDisks().stream().map(VirtualDisk::getName).collect(Collectors.toList()));
		// net1 has a current value yet is left out of networks because a change to it is pending,
		// so net0 is the only nic.
		assertEquals(List.of("net0"), config.getNetworks().stream().map(VirtualNic::getName).collect(Collectors.toList()));
		assertEquals(1, config.getUnusedDisks().size());
		// serial0 stays in the config with its value even though its removal is pending.
		assertEquals("socket", config.getSerialPorts().get(0).getValue());
		// The undefined elements are the keys with a pending value or delete, here memory, net1,
		// scsi1 and serial0; they are sorted so the check does not rest on their order.
		assertEquals(List.of("memory", "net1", "scsi1", "serial0"), pending.getUndefinedElements().stream()
				.map(VirtualMachinePendingElement::getKey).sorted().collect(Collectors.toList()));
		// A config built without an answer gives null here, not an empty list.
		assertNull(new VirtualMachinePendingConfig().getUndefinedElements());
	}

	@Test
	void configWritesItsDevicesBackAsProxmoxConfigStrings() {
		VirtualMachineConfig config = ProxmoxApiUtils.getVirtualMachinePendingConfig(PENDING).convertToVirtualMachineConfig();
		// toJsonObject writes each device back under its own key with its original string, so the
		// parsed devices round-trip unchanged.
		JsonObject json = config.toJsonObject();
		assertEquals("local-lvm:vm-140-disk-0,cache=writeback,iothread=1,ssd=1,size=32G", json.get("scsi0").getAsString());
		assertEquals("local-lvm:vm-140-disk-3", json.get("unused0").getAsString());
		assertEquals("virtio=BC:24:11:5E:00:01,bridge=vmbr0,firewall=1", json.get("net0").getAsString());
		assertEquals("ip=192.0.2.140/24,gw=192.0.2.1", json.get("ipconfig0").getAsString());
		assertEquals("socket", json.get("serial0").getAsString());
		// The device lists themselves are not written as a disks field.
		assertFalse(json.has("disks"));
	}

	@Test
	void uuidComesFromTheVmIdAndTheSmbiosUuid() {
		VirtualMachineConfig vm = new VirtualMachineConfig().setVmId(140L).setSmbios1("uuid=6f1f4a52-3c8e-4d7a-9b1e-2a5c8e7d9f10,manufacturer=QEMU");
		String uuid = vm.getUuid();
		// Other smbios1 fields do not count: dropping manufacturer keeps the same UUID.
		assertEquals(uuid, vm.setSmbios1("uuid=6f1f4a52-3c8e-4d7a-9b1e-2a5c8e7d9f10").getUuid());
		// Changing the VM id changes the UUID; the setters chain and change vm in place, so the
		// next line sets 140 back.
		assertNotEquals(uuid, vm.setVmId(141L).getUuid());
		// Without a uuid in smbios1 the result differs from the one with it.
		assertNotEquals(uuid, vm.setVmId(140L).setSmbios1("manufacturer=QEMU").getUuid());
		// A config whose smbios1 has no uuid gets the same UUID as one with no smbios1 at all,
		// given the same VM id.
		assertEquals(vm.getUuid(), new VirtualMachineConfig().setVmId(140L).getUuid());
	}

	@Test
	void storageTypeRules() {
		// isQcow2Supported is false for plain lvm and turns true once the storage sets
		// snapshot-as-volume-chain to 1.
		Storage lvm = JsonUtils.fromJson("{\"type\":\"lvm\"}", Storage.class);
		assertFalse(lvm.isFileLevelStorage());
		assertFalse(lvm.isQcow2Supported());
		assertTrue(JsonUtils.fromJson("{\"type\":\"lvm\",\"snapshot-as-volume-chain\":1}", Storage.class).isQcow2Supported());
		// zfspool counts as file level storage yet without qcow2; shared and active are read from
		// 0 and 1 as booleans.
		Storage zfs = JsonUtils.fromJson("{\"type\":\"zfspool\",\"shared\":0,\"active\":1}", Storage.class);
		assertTrue(zfs.isFileLevelStorage());
		assertFalse(zfs.isQcow2Supported());
		assertFalse(zfs.isShared());
		assertTrue(zfs.isActive());
		// The static type check ignores case, as NFS in capitals passes.
		assertTrue(Storage.isQcow2SupportedType("NFS"));
	}
}
