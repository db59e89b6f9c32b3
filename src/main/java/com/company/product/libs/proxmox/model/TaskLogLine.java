/*
 * One log line read from JSON, where Gson maps the short keys n and t to the line number and its
 * text.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TaskLogLine {
	@SerializedName(value = "n")
	private long number;
	@SerializedName(value = "t")
	private String text;
}
