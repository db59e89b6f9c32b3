/*
 * Gson model of a ticket answer: the ticket, the CSRFPreventionToken (mapped by exact key below),
 * and the user and cluster names.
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
public class CreateTicketResponse {
	private String ticket;
	@SerializedName("CSRFPreventionToken")
	private String csrfPreventionToken;
	private String username;
	private String clustername;
}
