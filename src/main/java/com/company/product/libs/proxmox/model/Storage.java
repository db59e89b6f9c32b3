/*
 * Gson-mapped storage entry whose integer flags become booleans, where only 1 counts as true and
 * null or any other number as false. Type checks compare the type string case-insensitively with
 * the constant names of private enums.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Storage {
	private String type;
	private Integer shared;//0/1
	private Integer enabled;//0/1
	private Integer active;//0/1
	private String pool;
	private String storage;
	private String avail;
	private String total;
	private String used;
	private String path;
	private String vgname;
	private String mountpoint;
	private String nodes;
	private String content;
	private String portal;
	private String target;
	private String monhost;
	private String username;
	/**
	 * Gson reads this field from the hyphenated JSON key, which cannot be a Java field name.
	 */
	@SerializedName("snapshot-as-volume-chain")
	private Integer snapshotAsVolumeChain;
	private String resourcegroup;
	private String controller;

	public boolean isShared() {
		return shared != null && shared == 1;
	}

	public boolean isEnabled() {
		return enabled != null && enabled == 1;
	}

	public boolean isActive() {
		return active != null && active == 1;
	}

	private enum FILE_LEVEL_STORAGE {
		ZFSPOOL, DIR, BTRFS, NFS, CIFS, GLUSTERFS, CEPHFS;
	}

	public boolean isSnapshotAsVolumeChain() {
		return snapshotAsVolumeChain != null && snapshotAsVolumeChain == 1;
	}

	public boolean isFileLevelStorage() {
		for (FILE_LEVEL_STORAGE fls : FILE_LEVEL_STORAGE.values()) {
			if (fls.name().equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	private enum SUPPORTED_QCOW2_FORMAT {
		DIR, NFS, CIFS, GLUSTERFS;
	}

	/**
	 * A flag value of 1 overrides the type list, so type lvm with the flag set returns true, and
	 * type nfs returns true even with the flag null.
	 */
	public boolean isQcow2Supported() {
		if(isSnapshotAsVolumeChain()) {
			return true;
		}
		return isQcow2SupportedType(type);
	}

	/**
	 * is qcow2 supported
	 * @param storageType storage type name, compared case-insensitively
	 */
	public static boolean isQcow2SupportedType(String storageType) {
		// A null name matches no constant and yields false, as equalsIgnoreCase returns false for
		// null.
		for (SUPPORTED_QCOW2_FORMAT qcow2Format : SUPPORTED_QCOW2_FORMAT.values()) {
			if (qcow2Format.name().equalsIgnoreCase(storageType)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSnapshotAsVolumeChainEnabled() {
		return snapshotAsVolumeChain != null && snapshotAsVolumeChain == 1;
	}
}
