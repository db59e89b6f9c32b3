/*
 * Runs ProxmoxService end to end against a PveStandIn server loaded from stubs/pve-data.json, one
 * test per area: login, cluster and node reads, storage, VMs, snapshots, guest agent, tasks and
 * firewall. Each test gets a new server and a service logged in with a password, so changes made
 * in one test do not reach another. Reads go through the service's parsed models, while writes are
 * checked both by reading back through the service and by standIn.stored, which gives the JSON the
 * server holds for an API path.
 */
package com.company.product.libs.proxmox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.FirewallIpSet;
import com.company.product.libs.proxmox.model.FirewallIpSetDetail;
import com.company.product.libs.proxmox.model.FirewallOption;
import com.company.product.libs.proxmox.model.FirewallRule;
import com.company.product.libs.proxmox.model.GetMachineTypesRequest;
import com.company.product.libs.proxmox.model.GetNetworkRequest;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNodeHostsRequest;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetNodeStatusRequest;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.GetStoragesRequest;
import com.company.product.libs.proxmox.model.GetVirtualDiskContentRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineSnapshotsRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesRequest;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.NetworkRequest;
import com.company.product.libs.proxmox.model.SetStaticIpRequest;
import com.company.product.libs.proxmox.model.StaticIpConfig;
import com.company.product.libs.proxmox.model.TaskLogLine;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskRequest;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.test.TestClient;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pve.PveStandIn;

/**
 * Each job through ProxmoxService as a caller uses it, against the Proxmox VE stand-in started with the shipped data.
 */
class ProxmoxServiceTest {
	/**
	 * An API token user string that the server is started to accept, so a service built from it
	 * needs no login.
	 */
	static final String TOKEN = "root@pam!ci=8d3c2f0e-5b1a-4f6e-9c7d-2a4b6e8f0a1c";
	static final String NODE = "proxmox01";
	/**
	 * VM 140 has a guest agent; VM 141 has none and is stopped, as the tests below assert.
	 */
	static final VirtualMachineRequest VM = new VirtualMachineRequest(NODE, "140");
	static final VirtualMachineRequest VM_WITHOUT_AGENT = new VirtualMachineRequest(NODE, "141");
	/**
	 * The task whose status and log readsAndStopsTasks reads.
	 */
	static final String TASK = "UPID:proxmox01:00001A2B:0012F3C4:6757A1B0:qmstart:140:root@pam:";

	PveStandIn standIn;
	ProxmoxService service;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the server take a free port, read back through getPort; the server is given
		// the user, password and token it accepts.
		standIn = new PveStandIn(Path.of("stubs/pve-data.json"), "root@pam", "secret", TOKEN).start(0);
		// The password constructor logs in at once; a wrong password throws from the constructor,
		// as the login test shows.
		service = new ProxmoxService("127.0.0.1", standIn.getPort(), "root", "secret", null);
	}

	@AfterEach
	void stop() throws Exception {
		// Closing the service ends its session, which the login test shows by isNeedLogin turning
		// true.
		service.close();
		standIn.close();
	}

	/**
	 * Reads a VM config back through the service, turning the String id into the Long that the
	 * request needs.
	 */
	private VirtualMachineConfig config(String vmId) throws Exception {
		return service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(NODE, Long.valueOf(vmId))).getVmConfig();
	}

	/**
	 * Reads VM 140's config as the server stores it, to check the exact strings written rather
	 * than the parsed model.
	 */
	private JsonObject storedConfig() {
		return standIn.stored("/nodes/proxmox01/qemu/140/config").getAsJsonObject();
	}

	@Test
	void logsInWithPasswordOrTokenAndClosesTheSession() throws Exception {
		// The password login made in setUp leaves an authorization token.
		assertTrue(service.hasAuthorizationToken());
		assertEquals("8.2.4", service.getVersion().getVersion());
		// A wrong password fails in the constructor itself, not on the first call.
		assertThrows(AuthInvalidException.class, () -> new ProxmoxService("127.0.0.1", standIn.getPort(), "root", "wrong", null));
		// A token-style user needs no login; try-with-resources closes this extra service.
		try (ProxmoxService byToken = new ProxmoxService("127.0.0.1", standIn.getPort(), TOKEN, null)) {
			assertFalse(byToken.isNeedLogin());
			assertEquals("8.2", byToken.getVersion().getRelease());
			// A write made by token runs as root@pam, which shows in the task id of the content.
			assertTrue(byToken.createStorage("{\"storage\":\"dir2\",\"type\":\"dir\"}").getContent().contains(":root@pam:"));
		}
		// A wrong token is found only on the first call, since the constructor makes no login with
		// it.
		try (ProxmoxService byWrongToken = new ProxmoxService("127.0.0.1", standIn.getPort(), "root@pam!ci=wrong", null)) {
			assertThrows(AuthInvalidException.class, byWrongToken::getVersion);
		}
		// After close the service needs a login again; stop then closes it a second time.
		service.close();
		assertTrue(service.isNeedLogin());
	}

	@Test
	void readsVersionsClusterNodesAndNetworks() throws Exception {
		assertEquals("8.2.4", service.getNodeVersion(NODE).getVersion());
		// Cluster status has three items, while getCluster picks the cluster entry, which counts
		// two nodes.
		assertEquals(3, service.getClusterStatus().getItems().size());
		assertEquals("lab-cluster", service.getCluster().getCluster().getName());
		assertEquals(2, service.getCluster().getCluster().getNodes());
		// Cluster resources list VMs of more than one node; the third is on proxmox02.
		assertEquals(3, service.getClusterResourceVms().getVms().size());
		assertEquals("proxmox02", service.getClusterResourceVms().getVms().get(2).getNode());
		// getNextId returns the free id as a String.
		assertEquals("142", service.getNextId());
		assertEquals("127.0.10.12", service.getClusterConfigNodes().getNodes().get(1).getRing0Addr());

		assertEquals(2, service.getNodes().getNodes().size());
		assertEquals(16, service.getNode(new GetNodeRequest(NODE)).getNode().getMaxcpu());
		// An unknown node gives ProxmoxNotFoundException, not an empty result.
		assertThrows(ProxmoxNotFoundException.class, () -> service.getNode(new GetNodeRequest("proxmox09")));
		assertEquals("pve-manager/8.2.4/faa83925c9641325", service.getNodeStatus(new GetNodeStatusRequest(NODE)).getPveversion());
		// getNodeHosts gives two addresses in order, the same ones as the ring0 addresses of the
		// cluster config.
		assertEquals(List.of("127.0.10.11", "127.0.10.12"), service.getNodeHosts(new GetNodeHostsRequest(NODE)).getHosts());

		assertEquals(3, service.getNetworks(new GetNetworksRequest(NODE)).getNetworks().size());
		// getNetworksAnyBridge keeps two of the three networks, the bridges vmbr0 and vmbr1.
		assertEquals(List.of("vmbr0", "vmbr1"), service.getNetworksAnyBridge(new GetNetworksRequest(NODE)).getNetworks().stream()
				.map(n -> n.getIface()).collect(Collectors.toList()));
		assertEquals("eno1", service.getNetwork(new GetNetworkRequest(NODE, "vmbr0")).getNetwork().getBridgePorts());
		assertEquals("tenant-a", service.getSdnVnets().getVnets().get(0).getAlias());
		assertEquals("pc-q35-9.0", service.getMachineTypes(new GetMachineTypesRequest(NODE)).getMachineTypes().get(0).getId());
	}

	@Test
	void readsAndChangesStorageAndReadsPools() throws Exception {
		assertEquals(3, service.getStorages(new GetStoragesRequest(NODE)).getStorages().size());
		// getStorage returns the status of a storage on a node; available bytes come as a string,
		// not a number.
		var status = service.getStorage(new GetStorageRequest(NODE, "local-lvm")).getStorage();
		assertEquals("local-lvm", status.getStorage());
		assertEquals("751619276800", status.getAvail());
		// getStorageConfig takes no node and returns the storage definition with its type.
		assertEquals("lvmthin", service.getStorageConfig("local-lvm").getType());
		// snapshot-as-volume-chain is set for san-lvm and not for local-lvm.
		assertTrue(service.isSnapshotAsVolumeChainEnabled("san-lvm"));
		assertFalse(service.isSnapshotAsVolumeChainEnabled("local-lvm"));
		assertEquals(3, service.getStorageContents(NODE, "local-lvm").size());
		// getStoragesByType matches nfs and gives nfs-backup first.
		assertEquals("nfs-backup", service.getStoragesByType("nfs").get(0).getStorage());
		// scanIscsiServer asks the node to scan a portal address and returns the targets it finds.
		assertEquals("iqn.2024-01.local.lab:storage.lun1", service.scanIscsiServer(NODE, "127.0.0.1").get(0).getTarget());
		assertEquals("/dev/pve/vm-140-disk-0", service.getVirtualDiskContent(new GetVirtualDiskContentRequest(NODE, "local-lvm", "vm-140-disk-0"))
				.getDiskContent().getPath());

		// Creating a storage adds it to the stored list: four before, so five after.
		service.createStorage("{\"storage\":\"nfs2\",\"type\":\"nfs\",\"export\":\"/export/vm\"}");
		assertEquals(5, standIn.stored("/storage").getAsJsonArray().size());
		// Deleting returns the raw HTTP result, 200, and a second delete of the same id gives
		// ProxmoxNotFoundException.
		assertEquals(200, service.deleteStorage("nfs-backup").getStatusCode());
		assertEquals(4, standIn.stored("/storage").getAsJsonArray().size());
		assertThrows(ProxmoxNotFoundException.class, () -> service.deleteStorage("nfs-backup"));

		assertEquals(2, service.getPools().getPools().size());
		// Pool members come as JSON objects, read here by the name key.
		assertEquals("web01", service.getPool(new GetPoolRequest("production")).getPool().getMembers().get(0).get("name").getAsString());
	}

	@Test
	void readsVirtualMachines() throws Exception {
		assertEquals(2, service.getVirtualMachines(new GetVirtualMachinesRequest(NODE)).getVirtualMachines().size());
		// getVirtualMachine reports the running QEMU version of VM 140.
		assertEquals("9.0.2", service.getVirtualMachine(new GetVirtualMachineRequest(NODE, "140")).getVirtualMachine().getRunningQemu());
		// getVirtualMachineStatusInfo takes the VM id as a Long; a missing id such as 999 gives
		// ProxmoxNotFoundException.
		assertEquals("stopped", service.getVirtualMachineStatusInfo(NODE, 141L).getStatus());
		assertThrows(ProxmoxNotFoundException.class, () -> service.getVirtualMachineStatusInfo(NODE, 999L));
	}

	@Test
	void readsVirtualMachineConfigThroughThePendingRoute() throws Exception {
		// Config reads go through the pending route, as the test name says, and still give vmId
		// and status.
		VirtualMachineConfig vm = config("140");
		assertEquals(140L, vm.getVmId());
		assertEquals("running", vm.getStatus());
		assertEquals("web01", vm.getName());
		assertEquals(8192L, vm.getMemory());
		// Disks keep this order, which is neither grouped by bus nor sorted by name, and cover the
		// cdrom ide2, efidisk0 and tpmstate0 too.
		assertEquals(List.of("sata0", "scsi0", "ide2", "virtio0", "efidisk0", "tpmstate0"),
				vm.getDisks().stream().map(VirtualDisk::getName).collect(Collectors.toList()));
		// getSize is in KiB: 33554432 KiB for scsi0 is 32 GiB, and 4096 for efidisk0 and tpmstate0
		// is 4 MiB.
		assertEquals(List.of(524288L, 33554432L, 646144L, 1073741824L, 4096L, 4096L),
				vm.getDisks().stream().map(VirtualDisk::getSize).collect(Collectors.toList()));
		VirtualDisk scsi0 = vm.getDisks().get(1);
		// A disk's uuid is its volume id, storage and volume name joined by a colon, and storage
		// is the part before the colon.
		assertEquals("local-lvm:vm-140-disk-0", scsi0.getUuid());
		assertEquals("local-lvm", scsi0.getStorage());
		assertEquals("writeback", scsi0.getCache());
		assertEquals("cdrom", vm.getDisks().get(2).getMedia());
		// getSizeInBytes multiplies the KiB size by 1024: 4096 becomes 4194304 for tpmstate0.
		assertEquals(4194304L, vm.getDisks().get(5).getSizeInBytes());
		// efidisk0 is not counted as supporting CBT.
		assertFalse(vm.getDisks().get(4).isSupportCbt());
		// The two unused disks are kept in their own list, apart from disks.
		assertEquals(2, vm.getUnusedDisks().size());
		assertEquals("BC:24:11:5E:00:01", vm.getNetworks().get(0).getMac());
		// The second nic's bridge and VLAN tag both come as strings.
		assertEquals("vmbr1", vm.getNetworks().get(1).getBridge());
		assertEquals("20", vm.getNetworks().get(1).getTag());
		assertEquals("192.0.2.140/24", vm.getCloudInitIpconfigs().get(0).getIp());
		assertEquals("socket", vm.getSerialPorts().get(0).getValue());
		assertEquals("host=1d6b:0002", vm.getUsbDevices().get(0).getValue());
		// Passthrough devices keep the whole value after the key.
		assertEquals("0000:01:00.0,pcie=1", vm.getHostPCIs().get(0).getValue());
		// The cpu string is split into the type and the flags, each flag keeping its sign.
		assertEquals("x86-64-v2-AES", vm.getVmCpuInfo().getType());
		assertEquals("-spec-ctrl", vm.getVmCpuInfo().getSpecCtrl());
		assertEquals("+pdpe1gb", vm.getVmCpuInfo().getPdpe1gb());
		assertFalse(vm.isAgentDisabled());
		// VM 141 has its agent disabled in its config.
		assertTrue(config("141").isAgentDisabled());
	}

	@Test
	void changesVirtualMachines() throws Exception {
		// createVirtualMachine posts raw JSON; the node then lists three VMs instead of two.
		service.createVirtualMachine(NODE, "{\"vmid\":150,\"name\":\"new01\",\"memory\":2048}");
		assertEquals(3, service.getVirtualMachines(new GetVirtualMachinesRequest(NODE)).getVirtualMachines().size());
		TaskResponse clone = service.cloneVirtualMachine(NODE, "140", "{\"newid\":151,\"name\":\"web02\"}");
		assertTrue(clone.isSuccess());
		// The returned task id names the clone of 140 by root@pam; the id is the failure message
		// if the assert fails.
		assertTrue(clone.getUpId().startsWith("UPID:proxmox01:") && clone.getUpId().endsWith(":clone:140:root@pam:"), clone.getUpId());
		// Memory sent as the string 16384 reads back as the Long 16384.
		service.updateVirtualMachine(NODE, "140", "{\"memory\":\"16384\",\"cores\":8}");
		assertEquals(16384L, config("140").getMemory());
		assertEquals(8, config("140").getCores());

		// Power calls return the task whose id names the action: start for powerOnVm, stop for
		// powerOffVm.
		assertTrue(service.powerOnVm(VM).getUpId().contains(":start:140:"));
		assertTrue(service.powerOffVm(VM).getUpId().contains(":stop:140:"));
		// shutdownVm with true is stored as forceStop 1, checked in what the server stored.
		assertTrue(service.shutdownVm(VM, 60, true).isSuccess());
		assertEquals(1, standIn.stored("/nodes/proxmox01/qemu/140/status/shutdown").getAsJsonObject().get("forceStop").getAsInt());
		// Freeze and lock states read back as strings through getFreeze and getLock, and unLockVm
		// leaves lock null.
		service.freezeVm(VM);
		assertEquals("true", config("140").getFreeze());
		service.unFreezeVm(VM);
		assertEquals("false", config("140").getFreeze());
		service.lockVmForBackup(VM);
		assertEquals("backup", config("140").getLock());
		service.unLockVm(VM);
		assertNull(config("140").getLock());
		// Making a template returns the raw response, whose content holds the task id.
		assertTrue(service.convertToVmTemplate(VM).getContent().contains(":template:140:"));
		// Protection mode 1 reads back as the string 1, while 0 removes the key so it reads null.
		service.setVmProtectionMode(VM, 1);
		assertEquals("1", config("140").getProtection());
		service.setVmProtectionMode(VM, 0);
		assertNull(config("140").getProtection());

		// The disk path carries size=8G, read back on scsi2 as 8388608 KiB; the request setters
		// chain and change disk in place, so later calls reuse it.
		VirtualDiskRequest disk = new VirtualDiskRequest().setNode(NODE).setVmId("140").setDiskProtocol("scsi2").setDiskPath("local-lvm:vm-140-disk-7,size=8G");
		service.attachDiskToVm(disk);
		assertTrue(config("140").getDisks().stream().anyMatch(d -> d.getName().equals("scsi2") && d.getSize() == 8388608L));
		// Resize sends the size as given, the relative +2G, without changing it.
		service.resizeVmDisk(disk.setSize("+2G"));
		assertEquals("+2G", standIn.stored("/nodes/proxmox01/qemu/140/resize").getAsJsonObject().get("size").getAsString());
		service.detachDiskFromVm(disk);
		assertFalse(config("140").getDisks().stream().anyMatch(d -> d.getName().equals("scsi2")));
		// Removing net1 leaves one network.
		service.removeNetworkFromVm(new NetworkRequest(NODE, "140", "net1"));
		assertEquals(1, config("140").getNetworks().size());
		// Each StaticIpConfig becomes ip=address/prefix, with gw added only when set; the first
		// list entry goes to ipconfig0, the second to ipconfig1.
		StaticIpConfig ip = new StaticIpConfig().setIp("192.0.2.150").setPrefix(24).setGw("192.0.2.1");
		service.setStaticIpaddress(new SetStaticIpRequest(NODE, "140", List.of(ip, new StaticIpConfig().setIp("198.51.100.150").setPrefix(25))));
		assertEquals("ip=192.0.2.150/24,gw=192.0.2.1", storedConfig().get("ipconfig0").getAsString());
		assertEquals("ip=198.51.100.150/25", storedConfig().get("ipconfig1").getAsString());

		// After destroyVm on 141 its status read fails with ProxmoxNotFoundException.
		service.destroyVm(VM_WITHOUT_AGENT, true, true);
		assertThrows(ProxmoxNotFoundException.class, () -> service.getVirtualMachineStatusInfo(NODE, 141L));
		// destroyVmAndGetResponse returns the task; a second destroy of 140 gives
		// ProxmoxNotFoundException.
		assertTrue(service.destroyVmAndGetResponse(VM, true, false).getUpId().contains(":140:root@pam:"));
		assertTrue(service.getVirtualMachines(new GetVirtualMachinesRequest(NODE)).getVirtualMachines().stream().noneMatch(v -> v.getVmid() == 140L));
		assertThrows(ProxmoxNotFoundException.class, () -> service.destroyVmAndGetResponse(VM, true, false));
	}

	@Test
	void managesSnapshots() throws Exception {
		GetVirtualMachineConfigRequest request = new GetVirtualMachineConfigRequest(NODE, 140L);
		// Creating s3 and rolling back to s2 both return tasks.
		assertTrue(service.createVmSnapshot(NODE, "140", "{\"name\":\"s3\",\"snapname\":\"s3\"}").isSuccess());
		assertTrue(service.rollbackVmToSnapshot(NODE, "140", "s2", "{}").getUpId().contains(":rollback:140:"));
		// The list counts four entries after s3, because it holds a current entry besides the
		// snapshots.
		assertEquals(4, service.getVmSnapshots(NODE, "140").size());
		// The raw items come in the same order, with s3 at index 3.
		assertEquals("s3", service.getVirtualMachineSnapshots(new GetVirtualMachineSnapshotsRequest(NODE, "140")).getItems().get(3).get("name").getAsString());
		// getVirtualMachineSnapshot gives the snapshot's entry with its description, while
		// getVirtualMachineSnapshotConfig gives its config keys such as scsi1.
		assertEquals("before upgrade", service.getVirtualMachineSnapshot(request, "s1").getJsonConfig().get("description").getAsString());
		assertEquals("local-lvm:vm-140-disk-3,size=8G", service.getVirtualMachineSnapshotConfig(request, "s1").getJsonConfig().get("scsi1").getAsString());
		// getVmSnapshotConfig parses a snapshot config into the same model as a VM config; an
		// unknown snapshot gives ProxmoxNotFoundException.
		var s2 = service.getVmSnapshotConfig(NODE, "140", "s2");
		assertEquals("local-lvm:vm-140-disk-4", s2.getDisks().get(1).getUuid());
		assertEquals("vmbr0", s2.getNetworks().get(0).getBridge());
		assertThrows(ProxmoxNotFoundException.class, () -> service.getVmSnapshotConfig(NODE, "140", "s9"));

		// unused0 (disk-3) is held by s1 alone, unused1 (disk-4) by s2 too
		service.deleteVmSnapshot(NODE, "140", "s1", true);
		// s1 leaves the list, and only unused1 remains, so the delete also dropped the unused disk
		// that s1 alone held.
		assertEquals(List.of("s2", "current", "s3"), service.getVmSnapshots(NODE, "140").stream().map(s -> s.getName()).collect(Collectors.toList()));
		assertEquals(List.of("unused1"), config("140").getUnusedDisks().stream().map(VirtualDisk::getName).collect(Collectors.toList()));
	}

	@Test
	void usesTheGuestAgent() throws Exception {
		// Freeze and thaw return the reason phrase of their answer, so success is compared with
		// the key of OK rather than a code.
		String ok = ProxmoxConstants.API_RESPONSE_CODE.OK.getKey();
		assertEquals(ok, service.preFreezeFreezeVirtualMachine(VM, 1000));
		// getThawStatus reads frozen after freeze and thawed after thaw, the values of
		// THAW_STATUS.
		assertEquals("frozen", service.getThawStatus(VM).getStatus());
		assertEquals(ok, service.preFreezeThawVirtualMachine(VM, 1000));
		assertEquals("thawed", service.getThawStatus(VM).getStatus());
		// Without an agent, freeze returns the reason text instead of throwing.
		assertEquals("No QEMU guest agent configured", service.preFreezeFreezeVirtualMachine(VM_WITHOUT_AGENT, 1000));

		// getExecCommandParamsList builds the command with its arguments; after the wait call the
		// status shows exited 1 and SUCCESS_EXIT_VALUE as exit code.
		ExecStatus exec = service.vmAgentExecuteCommandWaitForComplete(NODE, "140", service.getExecCommandParamsList("uname", "-r"));
		assertEquals(1, exec.getExited());
		assertEquals(ProxmoxService.SUCCESS_EXIT_VALUE, exec.getExitcode());
		service.vmAgentFileWrite(NODE, "140", "/etc/motd", "aGVsbG8gZnJvbSB0aGUgdGVzdA==");
		assertEquals("hello from the test", service.vmAgentFileRead(NODE, "140", "/etc/motd"));

		// getKernelVersion returns the whole kernel version string, build line included, not a
		// release number.
		assertEquals("Debian GNU/Linux 12 (bookworm)", service.getOsInfo(VM).getPrettyName());
		assertEquals("#1 SMP PREEMPT_DYNAMIC Debian 6.1.106-3 (2024-08-26)", service.getKernelVersion(VM));
		List<NetworkInterface> interfaces = service.getVirtualMachineNetworkInterfaces(new GetVirtualMachineNetworkInterfaceRequest(NODE, "140")).getNetworkInterfaces();
		// Interfaces and addresses are read by index: the second interface holds the VM's address.
		assertEquals("192.0.2.140", interfaces.get(1).getIpAddresses().get(0).getIpAddress());
		// qemuGuestAgentStatus returns the raw status instead of throwing: 200 with an agent, the
		// reason text without one.
		assertEquals(200, service.qemuGuestAgentStatus(VM).getStatusCode());
		assertEquals("No QEMU guest agent configured", service.qemuGuestAgentStatus(VM_WITHOUT_AGENT).getReason());
		// executeMonitorCommand sends the command in the command field, checked in what the server
		// stored.
		assertEquals(200, service.executeMonitorCommand(NODE, "140", "info status").getStatusCode());
		assertEquals("info status", standIn.stored("/nodes/proxmox01/qemu/140/monitor").getAsJsonObject().get("command").getAsString());
	}

	@Test
	void readsAndStopsTasks() throws Exception {
		// The finished task's exit status is the string OK.
		assertEquals("OK", service.getTaskStatus(NODE, TASK).getExitstatus());
		// getTaskLog with 2 returns the first two lines, numbered from 1, while getTaskLogTail
		// with 2 returns the last two, ending with TASK OK.
		List<TaskLogLine> log = service.getTaskLog(NODE, TASK, 2);
		assertEquals(List.of(1L, 2L), log.stream().map(TaskLogLine::getNumber).collect(Collectors.toList()));
		List<TaskLogLine> tail = service.getTaskLogTail(NODE, TASK, 2);
		assertEquals(List.of("VM 140 started with PID 4321.", "TASK OK"), tail.stream().map(TaskLogLine::getText).collect(Collectors.toList()));
		// The VM's active task is a vzdump; stopping it by its upid returns 200 and leaves no
		// active task.
		String active = service.getActiveVmTasks(NODE, "140").get(0).getUpid();
		assertEquals("vzdump", service.getActiveVmTasks(NODE, "140").get(0).getType());
		assertEquals(200, service.stopRunningTask(NODE, active).getStatusCode());
		assertTrue(service.getActiveVmTasks(NODE, "140").isEmpty());
	}

	@Test
	void createsAndReadsTheFirewall() throws Exception {
		// Each create sends one object to VM 140's firewall; the data already holds entries, so
		// the counts below include them.
		service.createFirewallAliases(new FirewallAlias().setName("db").setCidr("192.0.2.141"), VM);
		service.createFirewallIpSet(new FirewallIpSet().setName("admins").setComment("admin hosts").setDetail("not sent"), VM);
		// The entry goes into the set office, not into admins created above.
		service.createFirewallIpSetDetail(new FirewallIpSetDetail().setCidr("198.51.100.7"), VM, "office");
		service.createFirewallRule(new FirewallRule().setType("out").setAction("ACCEPT").setProto("udp").setDport("53").setEnable(1), VM);
		service.createFirewallOption(new FirewallOption().setPolicyIn("REJECT"), VM);

		// Firewall reads return raw JSON, parsed here into model lists; two aliases means one was
		// there before db.
		assertEquals(2, JsonUtils.fromJsonArray(service.getFirewallAliases(VM).toString(), FirewallAlias.class).size());
		// detail is not sent when a set is created, so the stored sets do not contain it.
		assertFalse(standIn.stored("/nodes/proxmox01/qemu/140/firewall/ipset").toString().contains("not sent"));
		assertEquals(3, service.getFirewallIpsetDetail(VM, "office").getAsJsonArray("data").size());
		// The new rule is the third, with dport 53.
		assertEquals("53", JsonUtils.fromJsonArray(service.getFirewallRules(VM).toString(), FirewallRule.class).get(2).getDport());
		// Options use the API name policy_in, while the model setter is setPolicyIn.
		assertEquals("REJECT", service.getFirewallOptions(VM).getAsJsonObject("data").get("policy_in").getAsString());

		// getFirewallConfig gathers the four parts, and each IP set's detail holds its entries, so
		// office shows the added address and admins, which has none, has null.
		FirewallConfig firewall = service.getFirewallConfig(VM);
		List<FirewallIpSet> ipSets = JsonUtils.fromJsonArray(firewall.getIpSet().toString(), FirewallIpSet.class);
		assertEquals("office", ipSets.get(0).getName());
		assertTrue(ipSets.get(0).getDetail().contains("198.51.100.7"));
		assertNull(ipSets.get(1).getDetail());
		assertEquals("db", JsonUtils.fromJsonArray(firewall.getAliases().toString(), FirewallAlias.class).get(1).getName());
		assertEquals(3, firewall.getRules().getAsJsonArray("data").size());
		// enable reads 1, though the option written above set only policyIn.
		assertEquals(1, firewall.getOptions().getAsJsonObject("data").get("enable").getAsInt());
	}

	@Test
	void testClientRunsAgainstTheStandIn() throws Exception {
		// TestClient prints to System.out, so the stream is swapped for a buffer and restored in
		// finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// main takes host, port, user and password as plain arguments.
			TestClient.main(new String[] {"127.0.0.1", String.valueOf(standIn.getPort()), "root", "secret"});
		} finally {
			System.setOut(out);
		}
		// The output must show version and release on their own lines and end with CHECK; (?s)
		// lets .* cross lines, and the printed output is the failure message.
		assertTrue(printed.toString().matches("(?s).*\nVersion: 8\\.2\\.4\nRelease: 8\\.2\n.*\nCHECK\n"), printed.toString());
	}
}
