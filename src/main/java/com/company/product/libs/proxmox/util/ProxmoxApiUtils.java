/*
 * Turns VM config JSON objects into model objects for disks, NICs, cloud-init IP settings, serial,
 * USB and PCI entries and CPU flags, and also parses node host lists and pending-change responses.
 * The list getters probe fixed key ranges such as scsi0 to scsi30 and hand each value they find to
 * a per-item parser, so output order follows probe order rather than the config's own key order.
 * The disk, NIC and ipconfig parsers share one step: a comma-separated key=value string is
 * rewritten into JSON text and parsed with JsonUtils, so values are expected to contain no ',',
 * '=' or double quotes of their own. All methods are static and share no state.
 */
package com.company.product.libs.proxmox.util;

import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.HostPCI;
import com.company.product.libs.proxmox.model.SerialPort;
import com.company.product.libs.proxmox.model.USBDevice;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualMachinePendingConfig;
import com.company.product.libs.proxmox.model.VirtualMachinePendingElement;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public final class ProxmoxApiUtils {

  /**
   * Collects attached disks bus by bus: sata0-5, scsi0-30, ide0-3 and virtio0-15, then efidisk0
   * and tpmstate0. Bus disks are flagged as supporting CBT; the EFI and TPM state disks are not.
   * For example, a config holding only virtio0 and scsi1 yields [scsi1, virtio0]. An empty config
   * gives an empty list.
   */
  public static List<VirtualDisk> getVirtualDiskList(JsonObject vmConfig) {
    List<VirtualDisk> disks = new ArrayList<>();
    for (int i = 0; i <= 5; i++) {
      String diskKey = "sata" + i;
      if (vmConfig.has(diskKey)) {
        String diskInfo = vmConfig.get(diskKey).getAsString();
        VirtualDisk disk = parseDiskInfo(diskKey, diskInfo);
        disk.setSupportCbt(true);
        disks.add(disk);
      }
    }
    for (int i = 0; i <= 30; i++) {
      String diskKey = "scsi" + i;
      if (vmConfig.has(diskKey)) {
        String diskInfo = vmConfig.get(diskKey).getAsString();
        VirtualDisk disk = parseDiskInfo(diskKey, diskInfo);
        disk.setSupportCbt(true);
        disks.add(disk);
      }
    }
    for (int i = 0; i <= 3; i++) {
      String diskKey = "ide" + i;
      if (vmConfig.has(diskKey)) {
        String diskInfo = vmConfig.get(diskKey).getAsString();
        VirtualDisk disk = parseDiskInfo(diskKey, diskInfo);
        disk.setSupportCbt(true);
        disks.add(disk);
      }
    }
    for (int i = 0; i <= 15; i++) {
      String diskKey = "virtio" + i;
      if (vmConfig.has(diskKey)) {
        String diskInfo = vmConfig.get(diskKey).getAsString();
        VirtualDisk disk = parseDiskInfo(diskKey, diskInfo);
        disk.setSupportCbt(true);
        disks.add(disk);
      }
    }
    if (vmConfig.has("efidisk0")) {
      String diskInfo = vmConfig.get("efidisk0").getAsString();
      VirtualDisk disk = parseDiskInfo("efidisk0", diskInfo);
      disk.setSupportCbt(false);
      disks.add(disk);
    }
    if (vmConfig.has("tpmstate0")) {
      String diskInfo = vmConfig.get("tpmstate0").getAsString();
      VirtualDisk disk = parseDiskInfo("tpmstate0", diskInfo);
      disk.setSupportCbt(false);
      disks.add(disk);
    }
    return disks;
  }

  /**
   * Collects detached disks from unused0 to unused30. Only the name and the leading volume id are
   * filled in, with no size or options.
   */
  public static List<VirtualDisk> getUnusedVirtualDiskList(JsonObject vmConfig) {
    List<VirtualDisk> disks = new ArrayList<>();
    for (int i = 0; i <= 30; i++) {
      String diskKey = "unused" + i;
      if (vmConfig.has(diskKey)) {
        String diskInfo = vmConfig.get(diskKey).getAsString();
        VirtualDisk disk = parseUnusedDiskInfo(diskKey, diskInfo);
        disks.add(disk);
      }
    }
    return disks;
  }

  /**
   * Scans net0 to net31 and parses each entry present with parseNicInfo; the list keeps index
   * order.
   */
  public static List<VirtualNic> getVirtualNicList(JsonObject vmConfig) {
    List<VirtualNic> nicList = new ArrayList<>();
    for (int i = 0; i <= 31; i++) {
      String key = "net" + i;
      if (vmConfig.has(key)) {
        String data = vmConfig.get(key).getAsString();
        VirtualNic nic = parseNicInfo(key, data);
        nicList.add(nic);
      }
    }
    return nicList;
  }

  /**
   * Parses one disk config string into a VirtualDisk. The leading positional value is stored under
   * the key 'uuid', and the options are then read by name, giving null for any that are absent.
   * The size is converted to KiB from its unit suffix. A tpmstate0 size without a suffix is
   * instead read as bytes.
   */
  public static VirtualDisk parseDiskInfo(String name, String diskInfo) {
    // Turn the comma-separated key=value config string into a JSON object
    String diskInfoJson = "{\"uuid=" + diskInfo + "\"}";
    // Worked example: 'local-lvm:vm-100-disk-0,size=32G' becomes
    // {"uuid":"local-lvm:vm-100-disk-0","size":"32G"} once every '=' turns into ":" and every ','
    // into ",".
    diskInfoJson = diskInfoJson.replaceAll("=", "\":\"").replace(",", "\",\"");
    JsonObject diskObj = JsonUtils.fromJson(diskInfoJson, JsonObject.class);

    String uuid = (diskObj == null) ? null : diskObj.get("uuid").getAsString();

    // Two path shapes are shortened. With five slash-free parts, storage:a/b/c/d keeps only the
    // last two and becomes storage:c/d. With three, storage:x/y becomes storage:y, but only when x
    // contains 'base'. Any other id is left unchanged.
    Pattern uuidPattern_1 = Pattern.compile("([^/]+):([^/]+)/([^/]+)/([^/]+)/([^/]+)$");
    Matcher matcherUuidPattern_1 = uuidPattern_1.matcher(uuid);
    Pattern uuidPattern_2 = Pattern.compile("([^/]+):([^/]+)/([^/]+)$");
    Matcher matcherUuidPattern_2 = uuidPattern_2.matcher(uuid);
    if (matcherUuidPattern_1.matches()) {
      uuid = matcherUuidPattern_1.group(1) + ":" + matcherUuidPattern_1.group(4) + "/" + matcherUuidPattern_1.group(5);
    } else if (matcherUuidPattern_2.matches() && matcherUuidPattern_2.group(2).contains("base")) {
      uuid = matcherUuidPattern_2.group(1) + ":" + matcherUuidPattern_2.group(3);
    }

    // The text after the last ':' is the file or volume name. Format is its extension after the
    // last '.', and it stays empty when there is no dot or the dot is the first character:
    // 'vm-100-disk-0' gives '' and '100/vm-100-disk-0.qcow2' gives 'qcow2'.
    String diskFile = uuid.substring(uuid.lastIndexOf(":") + 1);

    String format = (diskFile.lastIndexOf(".") > 0) ? diskFile.substring(diskFile.lastIndexOf(".") + 1) : "";

    String media = (diskObj != null && diskObj.has("media")) ? diskObj.get("media").getAsString() : null;

    // Storage is everything before the first ':', or the whole id when it has no colon.
    String storage = StringUtils.substringBefore(uuid, ":");
    String sizeStr = (diskObj != null && diskObj.has("size")) ? diskObj.get("size").getAsString() : null;

    // The last character of the size is taken as a unit and cut off before parsing, so '32G'
    // parses 32 and sizeType becomes 'G'. A parsed value of zero leaves sizeType null and the size
    // at 0.
    long size = (sizeStr == null) ? 0 : Long.parseLong(StringUtils.substring(sizeStr, 0, sizeStr.length() - 1));

    String sizeType = (size == 0) ? null : StringUtils.substring(sizeStr, sizeStr.length() - 1);
    long sizeInKb = 0;

    // Converts to KiB: 32G gives 32*1024*1024 = 33554432. An unknown unit character falls through
    // to the default and leaves sizeInKb at 0.
    if (sizeType != null) {
      switch (sizeType) {
        case "T":
          sizeInKb = size * 1024 * 1024 * 1024;
          break;
        case "G":
          sizeInKb = size * 1024 * 1024;
          break;
        case "M":
          sizeInKb = size * 1024;
          break;
        case "K":
          sizeInKb = size;
          break;
        default:
          break;
      }
    }

    Long sizeInBytes = 0L;

    // A tpmstate0 size written as plain digits counts as bytes. For '4194304', the earlier cut
    // parses 419430 with unit '4', which matches no case. Here the full value is read as 4194304
    // bytes, giving 4096 KiB. For every other disk, sizeInBytes stays 0.
    if (sizeStr != null && !sizeStr.matches(".*[a-zA-Z]$") && name.equalsIgnoreCase("tpmstate0")) {
      sizeInBytes = Long.parseLong(sizeStr);
      sizeInKb = sizeInBytes / 1024;
    }

    // The remaining options are copied as raw strings without any checks; an absent key yields
    // null.
    String cache = (diskObj != null && diskObj.has("cache")) ? diskObj.get("cache").getAsString() : null;
    String aio = (diskObj != null && diskObj.has("aio")) ? diskObj.get("aio").getAsString() : null;
    String discard = (diskObj != null && diskObj.has("discard")) ? diskObj.get("discard").getAsString() : null;

    String iopsRd = (diskObj != null && diskObj.has("iops_rd")) ? diskObj.get("iops_rd").getAsString() : null;
    String iopsRdMax = (diskObj != null && diskObj.has("iops_rd_max"))
        ? diskObj.get("iops_rd_max").getAsString() : null;
    String iopsWr = (diskObj != null && diskObj.has("iops_wr")) ? diskObj.get("iops_wr").getAsString() : null;
    String iopsWrMax = (diskObj != null && diskObj.has("iops_wr_max"))
        ? diskObj.get("iops_wr_max").getAsString() : null;
    String ioThread = (diskObj != null && diskObj.has("iothread")) ? diskObj.get("iothread").getAsString() : null;
    String mbpsRd = (diskObj != null && diskObj.has("mbps_rd")) ? diskObj.get("mbps_rd").getAsString() : null;
    String mbpsRdMax = (diskObj != null && diskObj.has("mbps_rd_max"))
        ? diskObj.get("mbps_rd_max").getAsString() : null;
    String mbpsWr = (diskObj != null && diskObj.has("mbps_wr")) ? diskObj.get("mbps_wr").getAsString() : null;
    String mbpsWrMax = (diskObj != null && diskObj.has("mbps_wr_max"))
        ? diskObj.get("mbps_wr_max").getAsString() : null;
    String replicate = (diskObj != null && diskObj.has("replicate")) ? diskObj.get("replicate").getAsString() : null;
    String ro = (diskObj != null && diskObj.has("ro")) ? diskObj.get("ro").getAsString() : null;
    String ssd = (diskObj != null && diskObj.has("ssd")) ? diskObj.get("ssd").getAsString() : null;
    String preEnrolledKeys = (diskObj != null && diskObj.has("pre-enrolled-keys"))
        ? diskObj.get("pre-enrolled-keys").getAsString() : null;
    String efiType = (diskObj != null && diskObj.has("efitype")) ? diskObj.get("efitype").getAsString() : null;
    String version = (diskObj != null && diskObj.has("version")) ? diskObj.get("version").getAsString() : null;

    return new VirtualDisk()
        .setName(name)
        .setUuid(uuid)
        .setMedia(media)
        .setSize(sizeInKb)
        .setSizeInBytes(sizeInBytes)
        .setOriginalSizeStr(sizeStr)
        .setFormat(format)
        .setStorage(storage)
        .setCache(cache)
        .setAio(aio)
        .setDiscard(discard)
        .setIopsRd(iopsRd)
        .setIopsRdMax(iopsRdMax)
        .setIopsWr(iopsWr)
        .setIopsWrMax(iopsWrMax)
        .setIoThread(ioThread)
        .setMbpsRd(mbpsRd)
        .setMbpsRdMax(mbpsRdMax)
        .setMbpsWr(mbpsWr)
        .setMbpsWrMax(mbpsWrMax)
        .setReplicate(replicate)
        .setRo(ro)
        .setSsd(ssd)
        .setPreEnrolledKeys(preEnrolledKeys)
        .setEfiType(efiType)
        .setVersion(version);
  }

  /**
   * Uses the same JSON rewrite as parseDiskInfo, but keeps only the leading volume id and does not
   * shorten the path.
   */
  private static VirtualDisk parseUnusedDiskInfo(String name, String diskInfo) {
    String diskInfoJson = "{\"uuid=" + diskInfo + "\"}";
    diskInfoJson = diskInfoJson.replaceAll("=", "\":\"").replace(",", "\",\"");
    JsonObject diskObj = JsonUtils.fromJson(diskInfoJson, JsonObject.class);

    String uuid = (diskObj == null) ? null : diskObj.get("uuid").getAsString();
    return new VirtualDisk()
        .setName(name)
        .setUuid(uuid);
  }

  /**
   * Parses a NIC string such as 'virtio=AA:BB:CC:DD:EE:FF,bridge=vmbr0,firewall=1'. The first
   * comma-separated segment is split on '=' into the model 'virtio' and the MAC, and the whole
   * segment is kept as uuid. Everything after the first comma goes through the JSON rewrite.
   */
  public static VirtualNic parseNicInfo(String name, String netInfo) {
    String uuid = StringUtils.substringBefore(netInfo, ",");
    String[] netArray = uuid.split("=");
    String model = netArray[0];
    String mac = netArray[1];

    String netInfoPreprocess = StringUtils.substringAfter(netInfo, ",");

    String nicInfoJson = "{\"" + netInfoPreprocess + "\"}";
    nicInfoJson = nicInfoJson.replaceAll("=", "\":\"").replaceAll(",", "\",\"");
    // When nothing follows the first segment, substringAfter returns an empty string, parsing is
    // skipped and every option field below is null.
    JsonObject nicObject =
        (com.company.product.utils.StringUtils.isEmpty(netInfoPreprocess)) ? null :
            JsonUtils.fromJson(nicInfoJson, JsonObject.class);

    String bridge = (nicObject != null && nicObject.has("bridge")) ? nicObject.get("bridge").getAsString() : null;
    String firewall = (nicObject != null && nicObject.has("firewall"))
        ? nicObject.get("firewall").getAsString() : null;
    String rate = (nicObject != null && nicObject.has("rate")) ? nicObject.get("rate").getAsString() : null;
    String tag = (nicObject != null && nicObject.has("tag")) ? nicObject.get("tag").getAsString() : null;
    String mtu = (nicObject != null && nicObject.has("mtu")) ? nicObject.get("mtu").getAsString() : null;
    String queues = (nicObject != null && nicObject.has("queues")) ? nicObject.get("queues").getAsString() : null;
    String linkDown = (nicObject != null && nicObject.has("link_down"))
        ? nicObject.get("link_down").getAsString() : null;

    return new VirtualNic().setName(name)
        .setUuid(uuid)
        .setMac(mac)
        .setModel(model)
        .setBridge(bridge)
        .setFirewall(firewall)
        .setRate(rate)
        .setTag(tag)
        .setMtu(mtu)
        .setQueues(queues)
        .setLinkDown(linkDown);
  }

  public static List<String> parseNodeHosts(JsonObject jsonObject) {
    JsonElement data = jsonObject.get("data");
    if (data == null) {
      throw new RuntimeException("Data is not persist");
    }

    String hostString = data.getAsString();

    String[] arrData = hostString.split("\n");
    List<String> hosts = new ArrayList<>();
    for (int i = 0; i < arrData.length; i++) {
      if (!arrData[i].contains("127.0.0.1")) {
        String host = StringUtils.substringBefore(StringUtils.normalizeSpace(arrData[i]), " ");
        if (isValidHost(host)) {
          hosts.add(host);
        }

      }
    }
    return hosts;
  }

  /**
   * Rejects blank tokens from empty lines, comment lines whose first token starts with '#', and
   * the IPv6 loopback '::1'.
   */
  private static boolean isValidHost(String host) {
    return host != null && !host.isEmpty() && !host.startsWith("#") && !host.equals("::1");
  }

  /**
   * Scans ipconfig0 to ipconfig31 and stores the index, not the key, as num, so ipconfig2 gives
   * num '2'.
   */
  public static List<CloudInitIpconfig> getCloudInitIpconfigs(JsonObject vmConfig) {
    List<CloudInitIpconfig> cloudInitIpconfigList = new ArrayList<>();
    for (int i = 0; i <= 31; i++) {
      String key = "ipconfig" + i;
      if (vmConfig.has(key)) {
        String data = vmConfig.get(key).getAsString();
        CloudInitIpconfig cloudInitIpconfig = parseCloudInitIpconfig(Integer.toString(i), data);
        cloudInitIpconfigList.add(cloudInitIpconfig);
      }
    }
    return cloudInitIpconfigList;
  }

  public static CloudInitIpconfig parseCloudInitIpconfig(String num, String cloudInitIpconfigStr) {

    cloudInitIpconfigStr = "{\"" + cloudInitIpconfigStr.replaceAll("=", "\":\"").replace(",", "\",\"") + "\"}";

    JsonObject cloudInitIpconfigJson = JsonUtils.fromJson(cloudInitIpconfigStr, JsonObject.class);

    String ip = (cloudInitIpconfigJson != null && cloudInitIpconfigJson.has("ip"))
        ? cloudInitIpconfigJson.get("ip").getAsString() : null;

    String gw = (cloudInitIpconfigJson != null && cloudInitIpconfigJson.has("gw"))
        ? cloudInitIpconfigJson.get("gw").getAsString() : null;

    String ip6 =  (cloudInitIpconfigJson != null && cloudInitIpconfigJson.has("ip6"))
        ? cloudInitIpconfigJson.get("ip6").getAsString() : null;

    String gw6 = (cloudInitIpconfigJson != null && cloudInitIpconfigJson.has("gw6"))
        ? cloudInitIpconfigJson.get("gw6").getAsString() : null;

    return new CloudInitIpconfig()
        .setNum(num)
        .setIp(ip)
        .setGw(gw)
        .setIp6(ip6)
        .setGw6(gw6);
  }

  /**
   * Reads serial0 to serial10 as raw, unparsed values, with the index stored as num.
   */
  public static List<SerialPort> getSerialPorts(JsonObject vmConfig) {
    List<SerialPort> serialPortList = new ArrayList<>();
    for (int i = 0; i <= 10; i++) {
      String key = "serial" + i;
      if (vmConfig.has(key)) {
        String data = vmConfig.get(key).getAsString();

        SerialPort serialPort = new SerialPort()
            .setNum(Integer.toString(i))
            .setValue(data);
        serialPortList.add(serialPort);
      }
    }

    return serialPortList;
  }

  /**
   * Uses the same scan as getSerialPorts, over usb0 to usb10.
   */
  public static List<USBDevice> getUSBDevices(JsonObject vmConfig) {
    List<USBDevice> usbDeviceList = new ArrayList<>();
    for (int i = 0; i <= 10; i++) {
      String key = "usb" + i;
      if (vmConfig.has(key)) {
        String data = vmConfig.get(key).getAsString();

        USBDevice usbDevice = new USBDevice()
            .setNum(Integer.toString(i))
            .setValue(data);
        usbDeviceList.add(usbDevice);
      }
    }

    return usbDeviceList;
  }

  /**
   * Uses the same scan as getSerialPorts, over hostpci0 to hostpci10.
   */
  public static List<HostPCI> getHostPCI(JsonObject vmConfig) {
    List<HostPCI> hostPCIList = new ArrayList<>();
    for (int i = 0; i <= 10; i++) {
      String key = "hostpci" + i;
      if (vmConfig.has(key)) {
        String data = vmConfig.get(key).getAsString();

        HostPCI hostPCI = new HostPCI()
            .setNum(Integer.toString(i))
            .setValue(data);
        hostPCIList.add(hostPCI);
      }
    }

    return hostPCIList;
  }

  /**
   * Parses a raw pending-changes response body. 'data' must be a JSON array; otherwise a
   * RuntimeException carries its first 50 characters, HTML-escaped. Each element becomes a
   * VirtualMachinePendingElement stored under its 'key', and a repeated key replaces the earlier
   * entry.
   */
  public static VirtualMachinePendingConfig getVirtualMachinePendingConfig(String json) {
    VirtualMachinePendingConfig result = new VirtualMachinePendingConfig();

    JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);

    JsonElement data = jsonObject.get("data");

    if (!data.isJsonArray()) {
      throw new RuntimeException("Data is not a JSON array. First data bytes: <"
          + StringEscapeUtils.escapeHtml4(StringUtils.left(data.getAsString(), 50)) + ">");
    }

    JsonArray dataArray = jsonObject.getAsJsonArray("data");

    for (JsonElement elem : dataArray) {
      JsonObject obj = elem.getAsJsonObject();
      String key = (obj.has("key")) ? obj.get("key").getAsString() : null;
      // Primitive values are taken as text, while objects and arrays are kept as their JSON text.
      // 'delete' is read as an int only when it is a primitive, and is null otherwise.
      String value = (obj.has("value")) ?
          (obj.get("value").isJsonPrimitive() ? obj.get("value").getAsString() : obj.get("value").toString())
          : null;
      String pending = (obj.has("pending")) ?
          (obj.get("pending").isJsonPrimitive() ? obj.get("pending").getAsString() : obj.get("pending").toString())
          : null;
      Integer delete = (obj.has("delete")) ?
          (obj.get("delete").isJsonPrimitive() ? obj.get("delete").getAsInt() : null)
          : null;

      result.getPendingElements().put(key, new VirtualMachinePendingElement(key, pending, delete, value));
    }

    return result;
  }

  /**
   * Parses the 'cpu' entry, for example 'host,flags=+pcid;-spec-ctrl'. The text before ',flags='
   * is the type, and each ';'-separated flag is stored with its +/- sign in the matching field. A
   * missing or empty entry returns an empty VmCpuInfo.
   */
  public static VmCpuInfo getVmCpuInfo(JsonObject vmConfig) {
    VmCpuInfo vmCpuInfo = new VmCpuInfo();
    if (vmConfig.has("cpu")) {
      String vmCpuInfoStr = vmConfig.get("cpu").getAsString();
      if (!vmCpuInfoStr.isEmpty()) {
        String[] parts = vmCpuInfoStr.split(",flags=");
        vmCpuInfo.setType(parts[0].trim());
        if (parts.length > 1) {
          String flagsPart = parts[1];
          String[] flags = flagsPart.split(";");
          // Flags are matched by substring, and a later flag of the same kind overwrites an
          // earlier one. Only ssbd needs an exact match, so that '+virt-ssbd' and '+amd-ssbd' do
          // not also set it.
          for (String flag : flags) {
            if (flag.contains("nested-virt")) {
              vmCpuInfo.setNestedVirt(flag);
            }
            if (flag.contains("md-clear")) {
              vmCpuInfo.setMdClear(flag);
            }
            if (flag.contains("pcid")) {
              vmCpuInfo.setPcId(flag);
            }
            if (flag.contains("spec-ctrl")) {
              vmCpuInfo.setSpecCtrl(flag);
            }
            if (flag.matches("[+-]?ssbd")) {
              vmCpuInfo.setSsbd(flag);
            }
            if (flag.contains("ibpb")) {
              vmCpuInfo.setIbpb(flag);
            }
            if (flag.contains("virt-ssbd")) {
              vmCpuInfo.setVirtSsbd(flag);
            }
            if (flag.contains("amd-ssbd")) {
              vmCpuInfo.setAmdSsbd(flag);
            }
            if (flag.contains("amd-no-ssb")) {
              vmCpuInfo.setAmdNoSsb(flag);
            }
            if (flag.contains("pdpe1gb")) {
              vmCpuInfo.setPdpe1gb(flag);
            }
            if (flag.contains("hv-tlbflush")) {
              vmCpuInfo.setHvTlbFlush(flag);
            }
            if (flag.contains("hv-evmcs")) {
              vmCpuInfo.setHvEvmcs(flag);
            }
            if (flag.contains("aes")) {
              vmCpuInfo.setAes(flag);
            }
          }
        }
      }
    }

    return vmCpuInfo;
  }
}
