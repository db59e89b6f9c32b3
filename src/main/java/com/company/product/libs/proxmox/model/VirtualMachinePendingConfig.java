/*
 * Turns a map of configuration option names to pending elements into a VirtualMachineConfig, and
 * lists the elements flagged as pending or to be deleted. convertToVirtualMachineConfig copies
 * scalar options straight from the map. It then narrows the device entries (bus disks, unused
 * disks and NICs) to those not flagged pending and parses them through ProxmoxApiUtils. The
 * ipconfig, serial, usb and hostpci entries are read from the full map. Both methods read the
 * shared pendingElements field, which the setter or constructor can replace, and neither method
 * modifies it.
 */
package com.company.product.libs.proxmox.model;

import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class VirtualMachinePendingConfig {
    /**
     * Keyed by option name, such as memory or scsi0. It starts empty, but the setter or
     * constructor can set it to null, and then both methods return null.
     */
    @Getter
    @Setter
    private Map<String, VirtualMachinePendingElement> pendingElements = new HashMap<>();

    public VirtualMachinePendingConfig() {}

    public VirtualMachinePendingConfig(Map<String, VirtualMachinePendingElement> pendingElements) {
        this.pendingElements = pendingElements;
    }

    /**
     * Builds a fresh config from the current map and returns null when the map is null. A numeric
     * option that does not parse, such as memory "2G", makes Long.valueOf or Integer.parseInt
     * throw NumberFormatException, so the whole conversion fails instead of skipping that option.
     */
    public VirtualMachineConfig convertToVirtualMachineConfig() {
        VirtualMachineConfig virtualMachineConfig = new VirtualMachineConfig();
        if(getPendingElements() == null) return  null;
        virtualMachineConfig.setDisks(new ArrayList<>());
        virtualMachineConfig.setUnusedDisks(new ArrayList<>());
        virtualMachineConfig.setNetworks(new ArrayList<>());
        virtualMachineConfig.setCloudInitIpconfigs(new ArrayList<>());
        virtualMachineConfig.setSerialPorts(new ArrayList<>());
        virtualMachineConfig.setUsbDevices(new ArrayList<>());
        virtualMachineConfig.setHostPCIs(new ArrayList<>());

		Map<String, VirtualMachinePendingElement> map = getPendingElements();
		
		// Each scalar option is copied only when its key is present, its element is non-null and
		// its value is non-empty; otherwise the config keeps its default for that field. The
		// pending flag is ignored here, so pending scalar values are taken as well.
		if (map.containsKey("name") && map.get("name") != null && !StringUtils.isEmpty(map.get("name").getValue()))
			virtualMachineConfig.setName(map.get("name").getValue());
		if (map.containsKey("memory") && map.get("memory") != null && !StringUtils.isEmpty(map.get("memory").getValue())) {
			// A non-positive number is stored as null, so memory "0" ends up the same as a missing
			// key. Shares, balloon, sockets, cores, template and cpuunits follow the same rule.
			Long val = Long.valueOf(map.get("memory").getValue());			
			virtualMachineConfig.setMemory(val > 0 ? val : null);
		}
		if (map.containsKey("shares") && map.get("shares") != null && !StringUtils.isEmpty(map.get("shares").getValue())) {
			Long val = Long.valueOf(map.get("shares").getValue());
			virtualMachineConfig.setShares(val > 0 ? val : null);
		}
		if (map.containsKey("balloon") && map.get("balloon") != null && !StringUtils.isEmpty(map.get("balloon").getValue())) {
			Long val = Long.valueOf(map.get("balloon").getValue());
			virtualMachineConfig.setBalloon(val > 0 ? val : null);
		}
		if (map.containsKey("vcpus") && map.get("vcpus") != null && !StringUtils.isEmpty(map.get("vcpus").getValue())) {
			int val = Integer.parseInt(map.get("vcpus").getValue());
			// Unlike its neighbours, a non-positive vcpus is skipped rather than set to null,
			// leaving whatever value the config already held.
			if(val > 0) virtualMachineConfig.setVcpus(val);
		}
		if (map.containsKey("sockets") && map.get("sockets") != null && !StringUtils.isEmpty(map.get("sockets").getValue())) {
			Integer val = Integer.parseInt(map.get("sockets").getValue());
			virtualMachineConfig.setSockets(val > 0 ? val : null);
		}
		if (map.containsKey("cores") && map.get("cores") != null && !StringUtils.isEmpty(map.get("cores").getValue())) {
			Integer val = Integer.parseInt(map.get("cores").getValue());
			virtualMachineConfig.setCores(val > 0 ? val : null);
		}
		if (map.containsKey("boot") && map.get("boot") != null && !StringUtils.isEmpty(map.get("boot").getValue())) 
			virtualMachineConfig.setBoot(map.get("boot").getValue());
		if (map.containsKey("vga") && map.get("vga") != null && !StringUtils.isEmpty(map.get("vga").getValue()))
			virtualMachineConfig.setVga(map.get("vga").getValue());
		if (map.containsKey("ostype") && map.get("ostype") != null && !StringUtils.isEmpty(map.get("ostype").getValue())) 
			virtualMachineConfig.setOsType(map.get("ostype").getValue());
		if (map.containsKey("template") && map.get("template") != null && !StringUtils.isEmpty(map.get("template").getValue())) {
			// Parsed as an integer, so "1" gives 1 and "0" gives null. A non-numeric value throws.
			Integer val = Integer.parseInt(map.get("template").getValue());
			virtualMachineConfig.setTemplate(val > 0 ? val : null);
		}
		if (map.containsKey("tags") && map.get("tags") != null && !StringUtils.isEmpty(map.get("tags").getValue())) 
			virtualMachineConfig.setTags(map.get("tags").getValue());
		if (map.containsKey("status") && map.get("status") != null && !StringUtils.isEmpty(map.get("status").getValue()))
			virtualMachineConfig.setStatus(map.get("status").getValue());
		if (map.containsKey("pool") && map.get("pool") != null && !StringUtils.isEmpty(map.get("pool").getValue())) 
			virtualMachineConfig.setPool(map.get("pool").getValue());
		if (map.containsKey("storage") && map.get("storage") != null && !StringUtils.isEmpty(map.get("storage").getValue())) 
			virtualMachineConfig.setStorage(map.get("storage").getValue());
		if (map.containsKey("scsihw") && map.get("scsihw") != null && !StringUtils.isEmpty(map.get("scsihw").getValue())) 
			virtualMachineConfig.setScsihw(map.get("scsihw").getValue());
		if (map.containsKey("agent") && map.get("agent") != null && !StringUtils.isEmpty(map.get("agent").getValue())) 
			virtualMachineConfig.setAgent(map.get("agent").getValue());
		if (map.containsKey("smbios1") && map.get("smbios1") != null && !StringUtils.isEmpty(map.get("smbios1").getValue()))
			virtualMachineConfig.setSmbios1(map.get("smbios1").getValue());
		if (map.containsKey("cpu") && map.get("cpu") != null && !StringUtils.isEmpty(map.get("cpu").getValue()))
			virtualMachineConfig.setCpu(map.get("cpu").getValue());
		if (map.containsKey("bios") && map.get("bios") != null && !StringUtils.isEmpty(map.get("bios").getValue())) 
			virtualMachineConfig.setBios(map.get("bios").getValue());
		if (map.containsKey("cpuunits") && map.get("cpuunits") != null && !StringUtils.isEmpty(map.get("cpuunits").getValue())) {
			Integer val = Integer.parseInt(map.get("cpuunits").getValue());
			virtualMachineConfig.setCpuunits(val > 0 ? val : null);
		}
		if (map.containsKey("affinity") && map.get("affinity") != null && !StringUtils.isEmpty(map.get("affinity").getValue()))
			virtualMachineConfig.setAffinity(map.get("affinity").getValue());
		if (map.containsKey("machine") && map.get("machine") != null && !StringUtils.isEmpty(map.get("machine").getValue())) 
			virtualMachineConfig.setMachine(map.get("machine").getValue());
		if (map.containsKey("freeze") && map.get("freeze") != null && !StringUtils.isEmpty(map.get("freeze").getValue())) 
			virtualMachineConfig.setFreeze(map.get("freeze").getValue());
		if (map.containsKey("lock") && map.get("lock") != null && !StringUtils.isEmpty(map.get("lock").getValue())) 
			virtualMachineConfig.setLock(map.get("lock").getValue());
		if (map.containsKey("vmgenid") && map.get("vmgenid") != null && !StringUtils.isEmpty(map.get("vmgenid").getValue()))
			virtualMachineConfig.setVmgenid(map.get("vmgenid").getValue());
		if (map.containsKey("onboot") && map.get("onboot") != null && !StringUtils.isEmpty(map.get("onboot").getValue()))
			virtualMachineConfig.setOnboot(map.get("onboot").getValue());
		if (map.containsKey("startup") && map.get("startup") != null && !StringUtils.isEmpty(map.get("startup").getValue()))
			virtualMachineConfig.setStartup(map.get("startup").getValue());
		if (map.containsKey("tablet") && map.get("tablet") != null && !StringUtils.isEmpty(map.get("tablet").getValue())) 
			virtualMachineConfig.setTablet(map.get("tablet").getValue());
		if (map.containsKey("hotplug") && map.get("hotplug") != null && !StringUtils.isEmpty(map.get("hotplug").getValue()))
			virtualMachineConfig.setHotplug(map.get("hotplug").getValue());
		if (map.containsKey("acpi") && map.get("acpi") != null && !StringUtils.isEmpty(map.get("acpi").getValue())) 
			virtualMachineConfig.setAcpi(map.get("acpi").getValue());
		if (map.containsKey("kvm") && map.get("kvm") != null && !StringUtils.isEmpty(map.get("kvm").getValue())) 
			virtualMachineConfig.setKvm(map.get("kvm").getValue());
		if (map.containsKey("localtime") && map.get("localtime") != null && !StringUtils.isEmpty(map.get("localtime").getValue())) 
			virtualMachineConfig.setLocaltime(map.get("localtime").getValue());
		if (map.containsKey("protection") && map.get("protection") != null && !StringUtils.isEmpty(map.get("protection").getValue()))
			virtualMachineConfig.setProtection(map.get("protection").getValue());
		if (map.containsKey("startdate") && map.get("startdate") != null && !StringUtils.isEmpty(map.get("startdate").getValue()))
			virtualMachineConfig.setStartdate(map.get("startdate").getValue());
		if (map.containsKey("spice_enhancements") && map.get("spice_enhancements") != null && !StringUtils.isEmpty(map.get("spice_enhancements").getValue())) 
			virtualMachineConfig.setSpiceEnhancements(map.get("spice_enhancements").getValue());
		if (map.containsKey("vmstatestorage") && map.get("vmstatestorage") != null && !StringUtils.isEmpty(map.get("vmstatestorage").getValue()))
			virtualMachineConfig.setVmstatestorage(map.get("vmstatestorage").getValue());
		if (map.containsKey("rng0") && map.get("rng0") != null && !StringUtils.isEmpty(map.get("rng0").getValue())) 
			virtualMachineConfig.setRng0(map.get("rng0").getValue());
		if (map.containsKey("audio0") && map.get("audio0") != null && !StringUtils.isEmpty(map.get("audio0").getValue())) 
			virtualMachineConfig.setAudio0(map.get("audio0").getValue());
		if (map.containsKey("numa") && map.get("numa") != null && !StringUtils.isEmpty(map.get("numa").getValue()))
			virtualMachineConfig.setNuma(map.get("numa").getValue());
		if (map.containsKey("bootdisk") && map.get("bootdisk") != null && !StringUtils.isEmpty(map.get("bootdisk").getValue())) 
			virtualMachineConfig.setBootdisk(map.get("bootdisk").getValue());
		if (map.containsKey("ciuser") && map.get("ciuser") != null && !StringUtils.isEmpty(map.get("ciuser").getValue())) 
			virtualMachineConfig.setCiuser(map.get("ciuser").getValue());
		if (map.containsKey("cipassword") && map.get("cipassword") != null && !StringUtils.isEmpty(map.get("cipassword").getValue()))
			virtualMachineConfig.setCipassword(map.get("cipassword").getValue());
		if (map.containsKey("searchdomain") && map.get("searchdomain") != null && !StringUtils.isEmpty(map.get("searchdomain").getValue()))
			virtualMachineConfig.setSearchdomain(map.get("searchdomain").getValue());
		if (map.containsKey("nameserver") && map.get("nameserver") != null && !StringUtils.isEmpty(map.get("nameserver").getValue())) 
			virtualMachineConfig.setNameserver(map.get("nameserver").getValue());
		if (map.containsKey("sshkeys") && map.get("sshkeys") != null && !StringUtils.isEmpty(map.get("sshkeys").getValue())) 
			virtualMachineConfig.setSshkeys(map.get("sshkeys").getValue());
		if (map.containsKey("ciupgrade") && map.get("ciupgrade") != null && !StringUtils.isEmpty(map.get("ciupgrade").getValue()))
			virtualMachineConfig.setCiupgrade(map.get("ciupgrade").getValue());
		
		// disks and network interfaces that are not pending
		
		Map<String, VirtualMachinePendingElement> nonPendingDeviceMap = map.entrySet().stream()
			      .filter(x -> {
			    	  String k = x.getKey();
			    	  VirtualMachinePendingElement v = x.getValue();
			    	  // Keeps only device keys, meaning the ide, sata, scsi, virtio, unused and
			    	  // net prefixes plus exactly efidisk0 and tpmstate0, whose element is
			    	  // non-null and not flagged pending. Excluding null values also matters
			    	  // because Collectors.toMap throws on a null value.
			    	  return (k.startsWith("ide") || k.startsWith("sata") || k.startsWith("scsi") 
			    			  || k.startsWith("virtio") || k.equals("efidisk0") || k.equals("tpmstate0") || k.startsWith("unused") || k.startsWith("net"))
			    			  && v != null 
			    			  && !v.isPending();
			      })
			      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		
		// Filled locally and attached to the config only at the end, replacing the empty lists set
		// before the scalar options are read.
		List<VirtualDisk> disks = new ArrayList<>();
		List<VirtualDisk> unusedDisks = new ArrayList<>();
		List<VirtualNic> nicList = new ArrayList<>();

		List<CloudInitIpconfig> cloudInitIpconfigs = new ArrayList<>();
		List<SerialPort> serialPorts = new ArrayList<>();
		List<USBDevice> usbDevices = new ArrayList<>();
		List<HostPCI> hostPCIs = new ArrayList<>();
		
		// When no device entry survives the filter, the disk, unused-disk and NIC lists all stay
		// empty.
		if (nonPendingDeviceMap != null && nonPendingDeviceMap.size() > 0) {
			// Disks are gathered in a fixed order: sata0 to sata5, scsi0 to scsi30, ide0 to ide3,
			// virtio0 to virtio15, then efidisk0 and tpmstate0. A key that passes the filter but
			// falls outside these ranges, such as sata6, is never read.
			for (int i = 0; i <= 5; i++) {
				String diskKey = "sata" + i;
				if (nonPendingDeviceMap.containsKey(diskKey) && map.get(diskKey) != null) {
					String diskInfo = nonPendingDeviceMap.get(diskKey).getValue();
					// parseDiskInfo gets the option key as the disk name along with the raw option
					// string. Every bus disk gets supportCbt set to true.
					VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo(diskKey, diskInfo);
					disk.setSupportCbt(true);
					disks.add(disk);
				}
			}
			
			for (int i = 0; i <= 30; i++) {
				String diskKey = "scsi" + i;
				if (map.containsKey(diskKey) && nonPendingDeviceMap.get(diskKey) != null) {
					String diskInfo = nonPendingDeviceMap.get(diskKey).getValue();
					VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo(diskKey, diskInfo);
					disk.setSupportCbt(true);
					disks.add(disk);
				}
			}

			for (int i = 0; i <= 3; i++) {
				String diskKey = "ide" + i;
				if (nonPendingDeviceMap.containsKey(diskKey) && nonPendingDeviceMap.get(diskKey) != null) {
					String diskInfo = nonPendingDeviceMap.get(diskKey).getValue();
					VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo(diskKey, diskInfo);
					disk.setSupportCbt(true);
					disks.add(disk);
				}
			}

			for (int i = 0; i <= 15; i++) {
				String diskKey = "virtio" + i;
				if (nonPendingDeviceMap.containsKey(diskKey) && nonPendingDeviceMap.get(diskKey) != null) {
					String diskInfo = map.get(diskKey).getValue();					
					VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo(diskKey, diskInfo);
					disk.setSupportCbt(true);
					disks.add(disk);
				}
			}

			if (nonPendingDeviceMap.containsKey("efidisk0") && nonPendingDeviceMap.get("efidisk0") != null) {
				String diskInfo = nonPendingDeviceMap.get("efidisk0").getValue();
				VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo("efidisk0", diskInfo);
				// efidisk0 and tpmstate0 are the only disks given supportCbt false.
				disk.setSupportCbt(false);
				disks.add(disk);
			}
			
			if (nonPendingDeviceMap.containsKey("tpmstate0") && nonPendingDeviceMap.get("tpmstate0") != null) {
				String diskInfo = nonPendingDeviceMap.get("tpmstate0").getValue();
				VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo("tpmstate0", diskInfo);
				disk.setSupportCbt(false);
				disks.add(disk);
			}
			
			// unused0 to unused30 are parsed as disks too, but they go to a separate list and
			// never appear among the attached disks.
			for (int i = 0; i <= 30; i++) {
				String diskKey = "unused" + i;
				if (map.containsKey(diskKey) && nonPendingDeviceMap.get(diskKey) != null) {
					String diskInfo = nonPendingDeviceMap.get(diskKey).getValue();
					VirtualDisk disk = ProxmoxApiUtils.parseDiskInfo(diskKey, diskInfo);
					disk.setSupportCbt(true);
					unusedDisks.add(disk);
				}
			}

			// net0 to net31 are parsed by parseNicInfo with the key as the NIC name and are added
			// in index order.
			for (int i = 0; i <= 31; i++) {
				String key = "net" + i;
				if (nonPendingDeviceMap.containsKey(key) && nonPendingDeviceMap.get(key) != null) {
					String data = map.get(key).getValue();
					VirtualNic vNic = ProxmoxApiUtils.parseNicInfo(key, data);
					nicList.add(vNic);
				}
			}
		}
		
		// Unlike devices, these four kinds of entries come from the full map, so pending entries
		// are included; only non-empty values count. The index is passed as text, so ipconfig2 is
		// parsed with "2".
		for (int i=0; i<=31; i++) {
			String key = "ipconfig" + i;
			if (map.containsKey(key) && map.get(key) != null && !StringUtils.isEmpty(map.get(key).getValue())) {
				CloudInitIpconfig cloudInitIpconfig = ProxmoxApiUtils.parseCloudInitIpconfig(Integer.toString(i), map.get(key).getValue());
				cloudInitIpconfigs.add(cloudInitIpconfig);
			}
		}
		
		for (int i=0; i<=10; i++) {
			String key = "serial" + i;
			if (map.containsKey(key) && map.get(key) != null && !StringUtils.isEmpty(map.get(key).getValue())) {
				// Serial, USB and hostpci values are kept raw, paired with their index as text.
				// Only indexes 0 to 10 are scanned, so serial11 or usb11 is dropped.
				SerialPort serialPort = new SerialPort().setNum(Integer.toString(i)).setValue(map.get(key).getValue());
				serialPorts.add(serialPort);
			}
		}

		for (int i=0; i<=10; i++) {
			String key = "usb" + i;
			if (map.containsKey(key) && map.get(key) != null && !StringUtils.isEmpty(map.get(key).getValue())) {
				USBDevice usbDevice = new USBDevice().setNum(Integer.toString(i)).setValue(map.get(key).getValue());
				usbDevices.add(usbDevice);
			}
		}
		
		for (int i=0; i<=10; i++) {
			String key = "hostpci" + i;
			if (map.containsKey(key) && map.get(key) != null && !StringUtils.isEmpty(map.get(key).getValue())) {
				HostPCI hostPCI = new HostPCI().setNum(Integer.toString(i)).setValue(map.get(key).getValue());
				hostPCIs.add(hostPCI);
			}
		}

		// Swaps in the filled lists. Any of them may be empty, but none is null.
		virtualMachineConfig.setDisks(disks);
		virtualMachineConfig.setUnusedDisks(unusedDisks);
		virtualMachineConfig.setNetworks(nicList);
		virtualMachineConfig.setCloudInitIpconfigs(cloudInitIpconfigs);
		virtualMachineConfig.setSerialPorts(serialPorts);
		virtualMachineConfig.setUsbDevices(usbDevices);
		virtualMachineConfig.setHostPCIs(hostPCIs);
        return virtualMachineConfig;
    }

    /**
     * Returns null rather than an empty list when the map is null or empty. Otherwise it returns a
     * list, possibly empty, of the non-null elements flagged pending or delete, in the map's
     * iteration order. An element with both flags is added only once.
     */
    public List<VirtualMachinePendingElement> getUndefinedElements() {
        if(pendingElements == null ||pendingElements.isEmpty()) return null;
        List<VirtualMachinePendingElement> result = new ArrayList<>();
        for (Map.Entry<String, VirtualMachinePendingElement> entry : pendingElements.entrySet()) {
            VirtualMachinePendingElement element = entry.getValue();
            if(element != null) {
                if(element.isPending() || element.isDelete()) {
                    result.add(element);
                }
            }
        }
        return result;
    }
}
