package com.company.product.libs.proxmox.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ProxmoxIdentifierUtil {

	private ProxmoxIdentifierUtil() {
	}

	/**
	 * A stable UUID for a VM: the SMBIOS uuid alone can repeat in a cluster (a copied config keeps it),
	 * so the VM id is part of the name that the UUID is made from.
	 */
	public static String createUuid(Long vmId, String biosUuid) {
		String name = vmId + ":" + (biosUuid == null ? "" : biosUuid.toLowerCase());
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
