/*
 * Carries the username and password for a login ticket; without @ToString, printing it shows no
 * password.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class CreateTicketRequest {
	private String username;
	private String password;
}
