/*
 * Model of a pool with its id and comment; members stay raw JsonObjects, one per array element.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Pool {
	private String poolid;
	private String comment;
	private List<JsonObject> members;
}
