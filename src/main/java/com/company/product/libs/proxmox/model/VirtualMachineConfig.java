/*
 * Holds one virtual machine's configuration, derives a UUID from the smbios1 text and builds the
 * JSON object form of the whole configuration. Gson serializes the plain fields under their own
 * names or their @SerializedName keys. The transient device lists are skipped by Gson, so
 * toJsonObject adds them afterwards as one top-level key per entry. Lombok generates getters,
 * setters and toString, and with chain accessors each setter returns this, so calls can be
 * chained.
 */
package com.company.product.libs.proxmox.model;

import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMachineConfig {

    @SerializedName("vmid")
    private Long vmId;

    private String node;

    private String name;

    private Long memory;

    private Long shares;

    /**
     * Starts at -1 instead of null, so Gson writes a balloon value even when no setter was called,
     * because Gson leaves out only null fields by default.
     */
    private Long balloon = -1L;

    /**
     * Primitive ints default to 0 and are always serialized, unlike the boxed Long and Integer
     * fields, which are dropped while null.
     */
    private int vcpus;

    private int sockets;

    private int cores;

    private String vga;

    private String boot;

    @SerializedName("ostype")
    private String osType;

    /**
     * Gson ignores transient fields, so this list and the other transient lists reach the JSON
     * only through toJsonObject.
     */
    private transient List<VirtualDisk> disks;

    private transient List<VirtualDisk> unusedDisks;

    private transient List<VirtualNic> networks;

    private Integer template;

    private String tags;

    private String status;

    private String pool;

    private String storage;

    private String scsihw;

    private String agent;

    private String smbios1;

    private String cpu;

    private VmCpuInfo vmCpuInfo;

    private String bios;

    private int cpuunits;

    private String cpulimit;

    private String affinity;

    private String machine;

    private String freeze;

    private String lock;

    private String vmgenid;

    private String onboot;

    private String startup;

    private String tablet;

    private String hotplug;

    private String acpi;

    private String kvm;

    private String localtime;

    private String protection;

    private String startdate;

    @SerializedName("spice_enhancements")
    private String spiceEnhancements;

    private String vmstatestorage;

    private String rng0;

    private String audio0;

    private String numa;

    private String bootdisk;

    private String ciuser;

    private String cipassword;

    private String searchdomain;

    private String nameserver;

    private String sshkeys;

    private String ciupgrade;

    private transient List<CloudInitIpconfig> cloudInitIpconfigs;

    private transient List<SerialPort> serialPorts;

    private transient List<USBDevice> usbDevices;

    private transient List<HostPCI> hostPCIs;

    /**
     * Explicit names are needed because these keys contain hyphens, which a Java field name cannot
     * hold.
     */
    @SerializedName("intel-tdx")
    private String intelTdx;

    @SerializedName("amd-sev")
    private String amdSev;

    /**
     * Takes the text after "uuid=" up to the next comma and combines it with vmId. For smbios1
     * "uuid=ab12,manufacturer=x" the BIOS part is "ab12"; with no comma the whole remainder is
     * used.
     */
    public String getUuid() {
        if (smbios1 != null && !smbios1.isEmpty() && smbios1.contains("uuid=")) {
            String biosUuid = StringUtils.substringAfter(smbios1, "uuid=");

            if (biosUuid.contains(",")) {
                biosUuid = StringUtils.substringBefore(biosUuid, ",");
            }
            return ProxmoxIdentifierUtil.createUuid(getVmId(), biosUuid);
        }
        // no uuid in smbios1: fall back to an empty BIOS uuid
        return ProxmoxIdentifierUtil.createUuid(getVmId(), "");
    }

    /**
     * The agent counts as disabled only when isEmpty reports it empty or it equals "0" exactly, so
     * "1" or "0,fstrim_cloned_disks=1" count as enabled.
     */
    public boolean isAgentDisabled() {
        return com.company.product.utils.StringUtils.isEmpty(agent) || agent.equals("0");
    }

    /**
     * Adding the device entries after the Gson tree is built means a device whose key matches an
     * existing member replaces it. Two entries with the same key keep only the later one.
     */
    public JsonObject toJsonObject() {
        Gson gson = new Gson();
        JsonObject jo = gson.toJsonTree(this).getAsJsonObject();


        if (disks != null) {
            for (VirtualDisk disk : disks) {
                // An entry is skipped when it is null or has no name, because its name becomes the
                // JSON key.
                if (disk == null || com.company.product.utils.StringUtils.isEmpty(disk.getName())) {
                    continue;
                }
                jo.add(disk.getName(), gson.toJsonTree(disk.toJsonData()));
            }
        }

        if (unusedDisks != null) {
            for (VirtualDisk unusedDisk : unusedDisks) {
                if (unusedDisk == null || com.company.product.utils.StringUtils.isEmpty(unusedDisk.getName())) {
                    continue;
                }
                jo.add(unusedDisk.getName(), gson.toJsonTree(unusedDisk.toJsonData()));
            }
        }

        if (networks != null) {
            for (VirtualNic nic : networks) {
                if (nic == null || com.company.product.utils.StringUtils.isEmpty(nic.getName())) {
                    continue;
                }
                jo.add(nic.getName(), gson.toJsonTree(nic.toJsonData()));
            }
        }

        if (cloudInitIpconfigs != null) {
            for (CloudInitIpconfig cloudInitIpconfig : cloudInitIpconfigs) {
                if (cloudInitIpconfig == null
                        || com.company.product.utils.StringUtils.isEmpty(cloudInitIpconfig.getNum())) {
                    continue;
                }
                // The key is built from the prefix and the number, so num "0" gives "ipconfig0".
                // Entries with no number are skipped above.
                jo.add("ipconfig" + cloudInitIpconfig.getNum(), gson.toJsonTree(cloudInitIpconfig.toJsonData()));
            }
        }

        if (serialPorts != null) {
            for (SerialPort serialPort : serialPorts) {
                if (serialPort == null || com.company.product.utils.StringUtils.isEmpty(serialPort.getNum())) {
                    continue;
                }
                // Serial, USB and PCI entries write their getValue result as is, while disks, NICs
                // and ipconfigs write their toJsonData form.
                jo.add("serial" + serialPort.getNum(), gson.toJsonTree(serialPort.getValue()));
            }
        }

        if (usbDevices != null) {
            for (USBDevice usbDevice : usbDevices) {
                if (usbDevice == null || com.company.product.utils.StringUtils.isEmpty(usbDevice.getNum())) {
                    continue;
                }
                jo.add("usb" + usbDevice.getNum(), gson.toJsonTree(usbDevice.getValue()));
            }
        }

        if (hostPCIs != null) {
            for (HostPCI hostPCI : hostPCIs) {
                if (hostPCI == null || com.company.product.utils.StringUtils.isEmpty(hostPCI.getNum())) {
                    continue;
                }
                jo.add("hostpci" + hostPCI.getNum(), gson.toJsonTree(hostPCI.getValue()));
            }
        }

        return jo;
    }

}
