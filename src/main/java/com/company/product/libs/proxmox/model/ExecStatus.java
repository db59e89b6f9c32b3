/*
 * Gson model of a guest command's exec status; hyphenated keys such as out-data reach camelCase
 * fields through @SerializedName.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExecStatus {
	/**
	 * A primitive int, so an absent key reads as 0, whereas the boxed exitcode stays null.
	 */
	private int exited;
	private Integer exitcode;
	private String signal;
	@SerializedName("out-data")
	private String outData;
	@SerializedName("err-data")
	private String errData;
	@SerializedName("out-truncated")
	private Integer outTruncated;
	@SerializedName("err-truncated")
	private Integer errTruncated;
}
