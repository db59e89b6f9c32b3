/*
 * Smoke-tests ProxmoxService from the command line. It opens a service from the first four
 * arguments (a host, a numeric port and two more strings), prints the token flag and the server
 * version, then fetches one VM's firewall config and re-parses its aliases as FirewallAlias
 * objects. Any exception, including missing arguments or a non-numeric port, is caught and only
 * its message is printed.
 */
package com.company.product.libs.proxmox.test;

import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.JsonUtils;

public class TestClient {

    public static void main(String[] args) throws Exception {
        try (ProxmoxService proxmoxService = new ProxmoxService(args[0], Integer.parseInt(args[1]), args[2], args[3], null)) {
            System.out.println("Has authorization token: " + proxmoxService.hasAuthorizationToken());
            GetVersionResponse getVersionResponse = proxmoxService.getVersion();
            System.out.println("Version: " + getVersionResponse.getVersion());
            System.out.println("Release: " + getVersionResponse.getRelease());

            FirewallConfig firewallConfig = proxmoxService.getFirewallConfig(new VirtualMachineRequest("proxmox01", "140"));

            // The parsed list is discarded; reaching the CHECK line shows that the alias JSON
            // deserialized without error.
            JsonUtils.fromJsonArray(firewallConfig.getAliases().toString(), FirewallAlias.class);


            System.out.println("CHECK");
        } catch (Exception err) {
            System.out.println("error: " + err.getMessage());
        }
    }

}
