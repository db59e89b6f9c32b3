package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The guest agent's fsfreeze-status, or the reason why it could not be read.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
public class GetThawStatusResponse {
	private String status;

	public enum THAW_STATUS {
		FROZEN("frozen"),
		THAWED("thawed"),
		FAILED("failed");

		private final String value;

		THAW_STATUS(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
