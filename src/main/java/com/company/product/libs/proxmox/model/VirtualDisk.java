/*
 * Holds one VM disk's parsed settings and turns them back into a comma-separated option string
 * through toJsonData. The fields carry the disk's identity, its size in several forms, storage and
 * I/O limits. Only uuid, media, the option strings and originalSizeStr reach that string; name,
 * format, storage, the numeric sizes and supportCbt do not.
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
public class VirtualDisk {
	private String name;
	private String uuid;
	private String media;
	private long size; // in KiB
	/**
	 * Boxed, so a byte size can be null, unlike the primitive size, which defaults to 0.
	 */
	private Long sizeInBytes;
	private String originalSizeStr;
	private String format;
	private String storage;
	private String cache;
	private String aio;
	private String discard;
	private String iopsRd;
	private String iopsRdMax;
	private String iopsWr;
	private String iopsWrMax;
	private String ioThread;
	private String mbpsRd;
	private String mbpsRdMax;
	private String mbpsWr;
	private String mbpsWrMax;
	private String replicate;
	private String ro;
	private String ssd;
	private String preEnrolledKeys;
	private String efiType;
	private String version;
	private boolean supportCbt;

	/**
	 * Starts with uuid, then appends ",key=value" for each non-null option in a fixed order. With
	 * uuid "u1", cache "none" and ssd "1" it returns "u1,cache=none,ssd=1". A null uuid is
	 * appended as the text null.
	 */
	public String toJsonData() {
		StringBuilder sb = new StringBuilder();

		sb.append(getUuid());

		if(getMedia() != null)
			sb.append(",media=").append(getMedia());
		if(getCache() != null)
			sb.append(",cache=").append(getCache());
		if(getAio() != null)
			sb.append(",aio=").append(getAio());
		if(getDiscard() != null)
			sb.append(",discard=").append(getDiscard());
		if(getIopsRd() != null)
			sb.append(",iops_rd=").append(getIopsRd());
		if(getIopsRdMax() != null)
			sb.append(",iops_rd_max=").append(getIopsRdMax());
		if(getIopsWr() != null)
			sb.append(",iops_wr=").append(getIopsWr());
		if(getIopsWrMax() != null)
			sb.append(",iops_wr_max=").append(getIopsWrMax());
		if(getIoThread() != null)
			sb.append(",iothread=").append(getIoThread());
		if(getMbpsRd() != null)
			sb.append(",mbps_rd=").append(getMbpsRd());
		if(getMbpsRdMax() != null)
			sb.append(",mbps_rd_max=").append(getMbpsRdMax());
		if(getMbpsWr() != null)
			sb.append(",mbps_wr=").append(getMbpsWr());
		if(getMbpsWrMax() != null)
			sb.append(",mbps_wr_max=").append(getMbpsWrMax());
		if(getReplicate() != null)
			sb.append(",replicate=").append(getReplicate());
		if(getRo() != null)
			sb.append(",ro=").append(getRo());
		if(getSsd() != null)
			sb.append(",ssd=").append(getSsd());
		if(getEfiType() != null)
			sb.append(",efitype=").append(getEfiType());
		if(getPreEnrolledKeys() != null)
			sb.append(",pre-enrolled-keys=").append(getPreEnrolledKeys());
		if(getVersion() != null)
			sb.append(",version=").append(getVersion());
		// The size comes from the kept original text, not from size or sizeInBytes, so that text
		// is written out unchanged.
		if(getOriginalSizeStr() != null)
			sb.append(",size=").append(getOriginalSizeStr());

		return sb.toString();
	}
}
