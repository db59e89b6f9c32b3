/*
 * Holds one virtual network interface's settings, read by Gson using the field names, and writes
 * them back as a comma-separated option string.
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
public class VirtualNic {
	private String name; 
	private String uuid;
    private String mac;
    private String model;
    private String bridge;
    private String firewall;
    private String rate;
    private String tag;
    private String mtu;
    private String queues;

    /**
     * Gson maps the JSON key link_down to this field, and toJsonData writes it out under the same
     * key.
     */
    @SerializedName("link_down")
    private String linkDown;

    /**
     * Starts with model=mac and appends every other option only when it is non-null. For example,
     * model virtio, mac M, bridge vmbr0 and tag 10 give "virtio=M,bridge=vmbr0,tag=10". name and
     * uuid are never written, and a null model or mac is appended as the text null.
     */
    public String toJsonData() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append(getModel()).append("=").append(getMac());
    	
    	if(getBridge() != null)
    		sb.append(",bridge=").append(getBridge());
    	if(getFirewall() != null)
    		sb.append(",firewall=").append(getFirewall());
    	if(getRate() != null)
    		sb.append(",rate=").append(getRate());
    	if(getTag() != null)
    		sb.append(",tag=").append(getTag());
    	if(getMtu() != null)
    		sb.append(",mtu=").append(getMtu());
    	if(getQueues() != null)
    		sb.append(",queues=").append(getQueues());
    	if(getLinkDown() != null)
    		sb.append(",link_down=").append(getLinkDown());
    	
    	return sb.toString();
    }
}
