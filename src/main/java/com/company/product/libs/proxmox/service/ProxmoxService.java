/*
 * Wraps the Proxmox VE REST API for one server behind typed methods for nodes, storage, pools,
 * virtual machines, snapshots, tasks, firewall settings and QEMU guest agent calls. Apart from the
 * ticket login itself, every request goes through get, getList, getFullResponse, post, put or
 * delete. Each of these first asks getConnection for the shared ProxmoxConnection, which logs in
 * again when a password session has aged past the re-login interval, and then runs
 * assertValidResponse to turn error statuses into typed exceptions. The password constructor logs
 * in at once, while the token constructor only sets the token. Several operations chain these
 * calls: configuration reads fall back from pending to stored config, fsfreeze and agent exec
 * calls poll until a target state or a time limit, and snapshot deletion waits for the VM lock
 * before detaching unused disks.
 */
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.HttpException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxConnectionTimeoutException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.CloudInitIpconfig;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterConfigNode;
import com.company.product.libs.proxmox.model.ClusterResourceVmResponse;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.CreateTicketRequest;
import com.company.product.libs.proxmox.model.CreateTicketResponse;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.FirewallIpSet;
import com.company.product.libs.proxmox.model.FirewallIpSetDetail;
import com.company.product.libs.proxmox.model.FirewallOption;
import com.company.product.libs.proxmox.model.FirewallRule;
import com.company.product.libs.proxmox.model.GetClusterConfigNodesResponse;
import com.company.product.libs.proxmox.model.GetMachineTypesRequest;
import com.company.product.libs.proxmox.model.GetMachineTypesResponse;
import com.company.product.libs.proxmox.model.GetNetworkRequest;
import com.company.product.libs.proxmox.model.GetNetworkResponse;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNetworksResponse;
import com.company.product.libs.proxmox.model.GetNodeHostResponse;
import com.company.product.libs.proxmox.model.GetNodeHostsRequest;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetNodeResponse;
import com.company.product.libs.proxmox.model.GetNodeStatusRequest;
import com.company.product.libs.proxmox.model.GetNodeStatusResponse;
import com.company.product.libs.proxmox.model.GetNodesResponse;
import com.company.product.libs.proxmox.model.GetPoolRequest;
import com.company.product.libs.proxmox.model.GetPoolResponse;
import com.company.product.libs.proxmox.model.GetPoolsResponse;
import com.company.product.libs.proxmox.model.GetSdnVnetsResponse;
import com.company.product.libs.proxmox.model.GetStorageRequest;
import com.company.product.libs.proxmox.model.GetStorageResponse;
import com.company.product.libs.proxmox.model.GetStoragesRequest;
import com.company.product.libs.proxmox.model.GetStoragesResponse;
import com.company.product.libs.proxmox.model.GetThawStatusResponse;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.GetVirtualDiskContentRequest;
import com.company.product.libs.proxmox.model.GetVirtualDiskContentResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineSnapshotsRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineSnapshotsResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachinesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesResponse;
import com.company.product.libs.proxmox.model.HostPCI;
import com.company.product.libs.proxmox.model.IscsiInfo;
import com.company.product.libs.proxmox.model.MachineType;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.NetworkRequest;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.NodeTask;
import com.company.product.libs.proxmox.model.OsInfo;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.model.SdnVnet;
import com.company.product.libs.proxmox.model.SerialPort;
import com.company.product.libs.proxmox.model.SetStaticIpRequest;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.model.SnapshotConfig;
import com.company.product.libs.proxmox.model.StaticIpConfig;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.StorageContent;
import com.company.product.libs.proxmox.model.TaskLogLine;
import com.company.product.libs.proxmox.model.TaskResponse;
import com.company.product.libs.proxmox.model.TaskStatus;
import com.company.product.libs.proxmox.model.USBDevice;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualDiskContent;
import com.company.product.libs.proxmox.model.VirtualDiskRequest;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachinePendingConfig;
import com.company.product.libs.proxmox.model.VirtualMachinePendingElement;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualMachineStatus;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.model.VmCpuInfo;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpRequest;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.company.product.libs.proxmox.util.ProxmoxApiUtils;
import com.company.product.utils.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements AutoCloseable so it can be used in try-with-resources; close clears the session and
 * closes the connection, then nulls the field that every request method relies on.
 */
public class ProxmoxService implements AutoCloseable {
    /**
     * Created by either constructor and shared by every request; set to null only by close.
     */
    private ProxmoxConnection connection;
    /**
     * Time of the last successful ticket login. It is null before the first login and after
     * logout; in token mode isNeedLogin returns before reading it.
     */
    private Instant authorizedTime;

    //Re-login interval for ticket-based sessions.
    private static final int DEFAULT_CONNECTION_TIMEOUT_MINUTES = 115;

    private final String username;
    private final String password;
    private static final String USERNAME_POSTFIX = "@pam";

    /**
     * Upper bound in milliseconds for waitForCommandCompleted: 1000*60*60*4 = 14,400,000, which
     * fits in an int.
     */
    public static final int TIMEOUT_SCRIPT_EXECUTION = 1000 * 60 * 60 * 4; // 4 hours
    /**
     * Pause in milliseconds before each exec-status poll; together with the 4-hour bound this
     * allows at most 2,881 polls.
     */
    public static final int TIMEOUT_SCRIPT_RETRY = 1000 * 5;   //5 seconds

    // Interval (ms) between qemu-guest-agent fsfreeze-status polls.
    private static final long FSFREEZE_VERIFY_INTERVAL_MS = 5000;

    /**
     * Exit code 0, the process exit status that denotes success.
     */
    public static final int SUCCESS_EXIT_VALUE = 0;

    /**
	 * Determines whether a new authentication/login is required before making
	 * an API call.
	 *
	 * <p>
	 * Logic:
	 * </p>
	 * <ul>
	 * <li>If an API token is present, returns {@code false} (no login
	 * needed).</li>
	 * <li>If {@code authorizedTime} is {@code null}, returns
	 * {@code true}.</li>
	 * <li>If the last authorization occurred more than
	 * {@code DEFAULT_CONNECTION_TIMEOUT_MINUTES} ago, returns {@code true}.</li>
	 * </ul>
	 *
	 * @return {@code true} if login is required; {@code false} otherwise
	 */
    public boolean isNeedLogin() {
        // Token sessions never expire here, so no ticket login is attempted and authorizedTime is
        // ignored.
        if (connection != null && connection.hasApiToken()) {
            return false;
        }

        // Null means there has been no ticket login yet, or logout has cleared it.
        if (authorizedTime == null) {
            return true;
        } else {
            Instant now = Instant.now();
            Duration tokenDuration = Duration.between(authorizedTime, now);
            // toMinutes truncates. Authorized at 10:00, a check at 11:54:59 gives 114 and keeps
            // the ticket, while a check at 11:55:00 gives 115 and forces a new login.
            if (tokenDuration.toMinutes() >= DEFAULT_CONNECTION_TIMEOUT_MINUTES) {
                // print adds no newline, so consecutive log messages run together on one line.
                System.out.print("Proxmox Service Token duration: " + tokenDuration + "-Last authorizedTime: "
                        + LocalDateTime.ofInstant(authorizedTime, ZoneId.systemDefault()) + "-Re-login at: "
                        + LocalDateTime.ofInstant(now, ZoneId.systemDefault()));
                return true;
            } else {
                return false;
            }
        }
    }


	/**
	 * Returns a valid {@link ProxmoxConnection}.
	 *
	 * <p>
	 * If {@code isNeedLogin()} returns {@code true}, this method attempts to
	 * re-authenticate via {@link #login()} before returning the connection.
	 * </p>
	 *
	 * @return an authenticated {@link ProxmoxConnection}
	 * @throws Exception if login is required but fails
	 */
    private ProxmoxConnection getConnection() throws Exception {
        // Every request helper calls this first, so the ticket is renewed lazily on the first
        // request after it ages out rather than on a timer.
        if (isNeedLogin()) {
            try {
                // login posts through the connection field directly. Calling getConnection from
                // there would re-enter this check, because authorizedTime is not updated yet.
                login();
            } catch (Throwable t) {
                if (connection != null) {
                    System.out.print("Proxmox Service Re-login failed");
                }
                // The failure is rethrown unchanged, so an AuthInvalidException from bad
                // credentials reaches the caller as is. The old ticket and old authorizedTime stay
                // set, so the next request tries to log in again.
                throw t;
            }
        }
        return connection;
    }

    /**
	 * Creates a ProxmoxService using a host, port and username/password.
	 *
	 * <p>
	 * Initializes a {@link ProxmoxConnection} with the provided host, port
	 * and optional proxy, then performs an initial login.
	 * </p>
	 *
	 * @param host the hostname or IP address of the Proxmox server
	 * @param port the port number of the Proxmox API
	 * @param username the username for authentication
	 * @param password the password for authentication
	 * @param proxyTransporter optional proxy configuration (can be {@code null})
	 * @throws Exception if the connection or login fails
	 */
    public ProxmoxService(String host, Integer port, String username, String password, ProxyTransporterHostInfo proxyTransporter) throws Exception   {
        // The initial login runs inside the constructor, so a constructed instance already holds a
        // ticket and bad credentials make construction fail.
        try {
            this.username = username + USERNAME_POSTFIX;
            this.password = password;
            connection = new ProxmoxConnection(host, port, proxyTransporter);
            login();
        } catch (Throwable t) {
            if (connection != null) {
                try {
                    // close clears the session and closes the half-built connection so a failed
                    // constructor leaves nothing open. Errors from that cleanup are only printed,
                    // and the original failure is what propagates.
                    this.close(); //To cleanup connection
                } catch (Throwable t1) {
                    t1.printStackTrace();
                }
            }
            throw t;
        }
    }

    /**
	 * Creates a ProxmoxService using a host, port and API token.
	 *
	 * <p>
	 * No username/password are used; instead the API token is set on the
	 * underlying {@link ProxmoxConnection}. Any failure during connection
	 * creation will trigger connection cleanup.
	 * </p>
	 *
	 * @param host the hostname or IP address of the Proxmox server
	 * @param port the port number of the Proxmox API
	 * @param apiToken the API token for authentication
	 * @param proxyTransporter optional proxy configuration (can be {@code null})
	 * @throws Exception if the connection cannot be established
	 */
    public ProxmoxService(String host, Integer port, String apiToken, ProxyTransporterHostInfo proxyTransporter) throws Exception {
        // Token mode: the credentials stay null and no ticket login happens; requests rely on the
        // token set below.
        this.username = null;
        this.password = null;
        try {
            connection = new ProxmoxConnection(host, port, proxyTransporter);
            connection.setApiToken(apiToken);
        } catch (Throwable t) {
            if (connection != null) {
                try {
                    this.close(); //To cleanup connection
                } catch (Throwable t1) {
                    t1.printStackTrace();
                }
            }
            throw t;
        }
    }

    /**
	 * Closes the Proxmox session safely.
	 *
	 * <p>
	 * This method attempts to log out from the Proxmox API (if a connection
	 * exists) and then closes the underlying {@link ProxmoxConnection}. Any
	 * exceptions during logout are printed to stderr to avoid breaking the
	 * close process.
	 * </p>
	 *
	 * @throws Exception if closing the connection fails
	 */
    @Override
    public void close() throws Exception {
        // This guard makes a second close a no-op, since the field is nulled below.
        if (connection != null) {
            try {
                // logout only clears the ticket and authorizedTime on the local connection; it
                // sends no request itself.
                this.logout();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            connection.close();
            connection = null;
        }
    }

	/**
	 * Checks whether the current session has authorization data for Proxmox.
	 *
	 * <p>
	 * This method returns {@code true} if either:
	 * </p>
	 * <ul>
	 * <li>A PVEAuthCookie exists, or</li>
	 * <li>An API token is configured for the connection.</li>
	 * </ul>
	 * <p>
	 * This is useful to verify that the service has authorization
	 * before performing API calls.
	 * </p>
	 *
	 * @return {@code true} if the session has an authorization token; {@code false} otherwise
	 */
	public boolean hasAuthorizationToken() {
        // Reads the connection field directly, so it reports the current cookie or token without
        // triggering a re-login. The cookie counts even if it has aged past the re-login interval.
        return (connection.getPveAuthCookie() != null || connection.hasApiToken());
    }

    private void logout() {
		connection.setAuthorization(null, null);
		authorizedTime = null;
	}

	public GetVersionResponse getVersion() throws Exception {
		// Like the other typed getters, the result comes from toModel after the response has
		// passed assertValidResponse.
		return get("/api2/json/version", GetVersionResponse.class);
	}

	public GetVersionResponse getNodeVersion(String node) throws Exception {
		// The same request scoped to one node; the node name is formatted into the path without
		// escaping.
		return get(String.format("/api2/json/nodes/%s/version", node), GetVersionResponse.class);
	}
	
	public GetVirtualMachineSnapshotsResponse getClusterStatus() throws Exception {
		// Wraps the raw cluster/status entries as untyped JsonObjects in the snapshot response
		// type; no field of the entries is read here.
		return new GetVirtualMachineSnapshotsResponse(getList("/api2/json/cluster/status", JsonObject.class));
	}

	public ClusterResponse getCluster() throws Exception {
		List<JsonObject> objectList = getList("/api2/json/cluster/status", JsonObject.class);
		// An empty status list has no entry to read, so it fails with a bare ProxmoxException.
		// Otherwise only the first entry is converted and any further entries are ignored.
		if (objectList.isEmpty()) {
			throw new ProxmoxException();
		}

		return new ClusterResponse(JsonUtils.fromJsonObject(objectList.get(0), Cluster.class));
	}

	public ClusterResourceVmResponse getClusterResourceVms() throws Exception {
		// The type=vm query parameter limits the list to resources of type vm.
		List<VirtualMachineConfig> vms = getList("/api2/json/cluster/resources?type=vm", VirtualMachineConfig.class);
		return new ClusterResourceVmResponse(vms);
	}

	public String getNextId() throws Exception {
		// getFullResponse parses the whole body rather than a model, so the id is read from the
		// data member of the envelope.
		JsonObject jsonObject = getFullResponse("/api2/json/cluster/nextid", JsonObject.class );
		if (jsonObject.has("data")) {
			return jsonObject.get("data").getAsString();
		}
		else {
			// A body without data yields an empty string, not null, so callers must check for
			// empty before using the value as an id.
			return "";
		}
	}

	public GetNetworksResponse getNetworksAnyBridge(GetNetworksRequest request) throws Exception {
		// Same node network list as getNetworks, but filtered to bridges by the type=any_bridge
		// query parameter.
		List<NetWork> netWorks = getList(String.format("/api2/json/nodes/%s/network?type=any_bridge", request.getNode()), NetWork.class);
		return new GetNetworksResponse(netWorks);
	}

	public GetSdnVnetsResponse getSdnVnets() throws Exception {
		// running=1 is passed as a query parameter on the cluster-wide vnet list.
		return new GetSdnVnetsResponse(getList("/api2/json/cluster/sdn/vnets?running=1", SdnVnet.class));
	}

	public GetNetworksResponse getNetworks(GetNetworksRequest request) throws Exception {
		List<NetWork> netWorks = getList(String.format("/api2/json/nodes/%s/network", request.getNode()), NetWork.class);
		return new GetNetworksResponse(netWorks);
	}

	public GetNetworkResponse getNetwork(GetNetworkRequest request) throws Exception {
		NetWork netWork = get(String.format("/api2/json/nodes/%s/network/%s", request.getNode(), request.getNetworkId()), NetWork.class);
		// A null model becomes a ProxmoxException with no message.
		if (netWork == null) {
			throw new ProxmoxException();
		}

		return new GetNetworkResponse(netWork);
	}

	public GetClusterConfigNodesResponse getClusterConfigNodes() throws Exception {
		return new GetClusterConfigNodesResponse(getList("/api2/json/cluster/config/nodes", ClusterConfigNode.class));
	}

	public GetNodesResponse getNodes() throws Exception {
		return new GetNodesResponse(getList("/api2/json/nodes", Node.class));
	}

	public GetNodeResponse getNode(GetNodeRequest request) throws Exception {
		// Lists every node and matches by name instead of calling a per-node endpoint.
		// request.getNode() must be non-null, because equals is called on it.
		List<Node> nodes = getList("/api2/json/nodes", Node.class);
		for (Node node : nodes) {
			if (request.getNode().equals(node.getNode())) {
				return new GetNodeResponse(node);
			}
		}
		// When no node matches, a ProxmoxNotFoundException names the requested node.
		throw new ProxmoxNotFoundException("Host not found. ID: " + request.getNode());
	}

	public GetNodeStatusResponse getNodeStatus(GetNodeStatusRequest request) throws Exception {
		return get(String.format("/api2/json/nodes/%s/status", request.getNode()), GetNodeStatusResponse.class);
	}

	public GetNodeHostResponse getNodeHosts(GetNodeHostsRequest request) throws Exception {
		JsonObject data = get(String.format("/api2/json/nodes/%s/hosts", request.getNode()), JsonObject.class);
		// Host entries are extracted by ProxmoxApiUtils.parseNodeHosts; this method only fetches
		// and wraps them.
		List<String> hosts = ProxmoxApiUtils.parseNodeHosts(data);
		return new GetNodeHostResponse().setHosts(hosts);
	}

	public GetMachineTypesResponse getMachineTypes(GetMachineTypesRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/capabilities/qemu/machines", request.getNode());
		try {
			// Every failure, including auth and not-found errors, becomes a ProxmoxException that
			// carries only the node name, so callers cannot tell the causes apart by type.
			return new GetMachineTypesResponse(getList(apiUrl, MachineType.class));
		}  catch (Exception ex) {
			throw new ProxmoxException("Can not get machine types " + request.getNode());
		}
	}

	public GetStoragesResponse getStorages(GetStoragesRequest request) throws Exception {
		return new GetStoragesResponse(getList(String.format("/api2/json/nodes/%s/storage", request.getNode()), Storage.class));
	}

	public GetStorageResponse getStorage(GetStorageRequest request) throws Exception {
		// The status result is stamped with the requested storage id, so the returned Storage
		// always names the storage that was asked for.
		Storage storage = get(String.format("/api2/json/nodes/%s/storage/%s/status", request.getNode(), request.getStorageId()), Storage.class);
		storage.setStorage(request.getStorageId());
		return new GetStorageResponse(storage);
	}

	public GetPoolsResponse getPools() throws Exception {
		return new GetPoolsResponse(getList("/api2/json/pools", Pool.class));
	}

	public GetPoolResponse getPool(GetPoolRequest request) throws Exception {
		return new GetPoolResponse(get(String.format("/api2/json/pools/%s", request.getPoolId()), Pool.class));
	}

	public GetVirtualMachinesResponse getVirtualMachines(GetVirtualMachinesRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu", request.getNode());
		return new GetVirtualMachinesResponse(getList(apiUrl, VirtualMachine.class));
	}

	public GetVirtualMachineResponse getVirtualMachine(GetVirtualMachineRequest request) throws Exception {
		// status/current returns runtime state, not the stored configuration.
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/status/current", request.getNode(), request.getVmId());
		return new GetVirtualMachineResponse(get(apiUrl, VirtualMachine.class));
	}

	public GetVirtualMachineConfigResponse getVirtualMachineConfig(GetVirtualMachineConfigRequest request) throws Exception {
		try {
			// Status is fetched first. It throws if the VM is missing, and it supplies the status,
			// id and fallback name for whichever config path is taken below.
			VirtualMachineStatus virtualMachineStatus = this.getVirtualMachineStatusInfo(request.getNode(), request.getVmId());
			
			//Get pending configuration
			VirtualMachinePendingConfig vmPendingConfig = this.getVirtualMachinePendingConfig(
				new GetVirtualMachineConfigRequest(
					request.getNode(), 
					request.getVmId()));
			// getVirtualMachinePendingConfig returns null on any failure or on an empty body,
			// which sends control to the stored-config path below.
			VirtualMachineConfig vmConfig = vmPendingConfig != null ? vmPendingConfig.convertToVirtualMachineConfig() : null;
			if (vmConfig != null) {
				// On the pending path, the JSON returned is rebuilt from vmConfig rather than
				// taken from the raw API body, and CPU info is derived from that rebuilt JSON.
				vmConfig.setStatus(virtualMachineStatus.getStatus()).setVmId(virtualMachineStatus.getVmId());
				if (vmConfig.getName() == null) {
					vmConfig.setName(virtualMachineStatus.getName());
				}
				
				//Check undefined element of the configuration
				List<VirtualMachinePendingElement> pendingElements = vmPendingConfig.getUndefinedElements();
				// Undefined pending elements are only logged; the converted config is still
				// returned.
				if (pendingElements != null && pendingElements.size() > 0) {
					System.out.print("ProxmoxService: The VM has undefined config elements (skipped pending, stored delete: " + pendingElements.toString());
				}
				
				VmCpuInfo vmCpuInfo = ProxmoxApiUtils.getVmCpuInfo(vmConfig.toJsonObject());
				vmConfig.setVmCpuInfo(vmCpuInfo);
				return new GetVirtualMachineConfigResponse(vmConfig.toJsonObject(), vmConfig); 
			}
			
			// Fallback path: read the stored config, then derive disks, unused disks, NICs,
			// cloud-init ipconfigs, serial ports, USB devices, PCI devices and CPU info from the
			// raw JSON through ProxmoxApiUtils.
			String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
			JsonObject jsonConfig = get(apiUrl, JsonObject.class);
			vmConfig = JsonUtils.fromJsonObject(jsonConfig, VirtualMachineConfig.class);
			// A JSON body that converts to null is treated as a missing VM.
			if (vmConfig == null) {
				throw new ProxmoxNotFoundException("Vm not found. ID: " + request.getVmId());
			}
		
			vmConfig.setStatus(virtualMachineStatus.getStatus()).setVmId(virtualMachineStatus.getVmId());
			if (vmConfig.getName() == null) {
				vmConfig.setName(virtualMachineStatus.getName());
			}
			
			List<VirtualDisk> disks = ProxmoxApiUtils.getVirtualDiskList(jsonConfig);
			List<VirtualDisk> unusedDisks = ProxmoxApiUtils.getUnusedVirtualDiskList(jsonConfig);
			List<VirtualNic> networks = ProxmoxApiUtils.getVirtualNicList(jsonConfig);
			List<CloudInitIpconfig> cloudInitIpconfigs = ProxmoxApiUtils.getCloudInitIpconfigs(jsonConfig);
			List<SerialPort> serialPorts = ProxmoxApiUtils.getSerialPorts(jsonConfig);
			List<USBDevice> usbDevices = ProxmoxApiUtils.getUSBDevices(jsonConfig);
			List<HostPCI> hostPCIs = ProxmoxApiUtils.getHostPCI(jsonConfig);
			VmCpuInfo vmCpuInfo = ProxmoxApiUtils.getVmCpuInfo(jsonConfig);

			vmConfig.setDisks(disks);
			vmConfig.setUnusedDisks(unusedDisks);
			vmConfig.setNetworks(networks);
			vmConfig.setCloudInitIpconfigs(cloudInitIpconfigs);
			vmConfig.setSerialPorts(serialPorts);
			vmConfig.setUsbDevices(usbDevices);
			vmConfig.setHostPCIs(hostPCIs);
			vmConfig.setVmCpuInfo(vmCpuInfo);
			
			// The raw config JSON is returned next to the model, so callers also have every key
			// exactly as the API returned it.
			return new GetVirtualMachineConfigResponse(jsonConfig, vmConfig);
		 } catch (Throwable t) {
			// Only ProxmoxNotFoundException keeps its type. Auth, timeout, HTTP and parsing errors
			// from any step are wrapped in ProxmoxException with the original as cause.
			if (t instanceof ProxmoxNotFoundException) {
				throw t;
			}
			throw new ProxmoxException(t);
		 }		 
	}

	public GetVirtualDiskContentResponse getVirtualDiskContent(GetVirtualDiskContentRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/storage/%s/content/%s", request.getNode(), request.getStorage(), request.getDiskId());
		try {
			// Any failure is wrapped with the disk id and the original cause.
			return new GetVirtualDiskContentResponse(get(apiUrl, VirtualDiskContent.class));
		}  catch (Exception ex) {
			throw new ProxmoxException("Can not get disk content " + request.getDiskId(), ex);
		}
	}
	
	public GetVirtualMachineNetworkInterfaceResponse getVirtualMachineNetworkInterfaces(GetVirtualMachineNetworkInterfaceRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/agent/network-get-interfaces", request.getNode(), request.getVmId());
		JsonObject data = get(apiUrl, JsonObject.class);
		// The agent payload must hold a result array; any other shape throws a RuntimeException.
		if (data.has("result") && data.get("result").isJsonArray()) {
			List<NetworkInterface> networkInterfaces = JsonUtils.fromJsonArray(data.get("result").getAsJsonArray(), NetworkInterface.class);
			return new GetVirtualMachineNetworkInterfaceResponse(networkInterfaces);
		}
		else {
			throw new RuntimeException("Result is not a JSON array");
		}
	}

	public VirtualMachineStatus getVirtualMachineStatusInfo(String hostId, Long vmId) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/status/current", hostId, vmId);
		VirtualMachineStatus status = get(apiUrl, VirtualMachineStatus.class);
		// A null model is reported as ProxmoxException rather than ProxmoxNotFoundException, so
		// getVirtualMachineConfig wraps it instead of rethrowing it as is.
		if (status == null) {
			throw new ProxmoxException("Vm not found. ID: " + vmId);
		}
    	
    	return status;
    }
 
    public GetVirtualMachineSnapshotsResponse getVirtualMachineSnapshots(GetVirtualMachineSnapshotsRequest request) throws Exception {
    	String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/snapshot", request.getNode(), request.getVmId());
		// Snapshot entries are kept as raw JsonObjects; getVmSnapshots reads the same path into
		// typed Snapshot models.
		return new GetVirtualMachineSnapshotsResponse(getList(apiUrl, JsonObject.class));
    }

    public GetVirtualMachineConfigResponse getVirtualMachineSnapshot(GetVirtualMachineConfigRequest request, String snapshotName) throws Exception {
    	String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/snapshot/%s", request.getNode(), request.getVmId(), snapshotName);
		// Only the raw snapshot JSON is provided; the model slot is left null.
		return new GetVirtualMachineConfigResponse(get(apiUrl, JsonObject.class), null);
    }

    public GetVirtualMachineConfigResponse getVirtualMachineSnapshotConfig(GetVirtualMachineConfigRequest request, String snapshotName) throws Exception {
    	String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/snapshot/%s/config", request.getNode(), request.getVmId(), snapshotName);
		// Same as getVirtualMachineSnapshot, but for the config sub-resource of the snapshot; the
		// model slot stays null.
		return new GetVirtualMachineConfigResponse(get(apiUrl, JsonObject.class), null);
    }

	public GetThawStatusResponse getThawStatus(VirtualMachineRequest virtualMachineRequest) throws Exception {
		// The fsfreeze status is queried with a POST that has no body.
		ProxmoxHttpResponse response = postWithParams(
			null, 
			"/api2/json/nodes/%s/qemu/%s/agent/fsfreeze-status", 
			virtualMachineRequest.getNode(), 
			virtualMachineRequest.getVmId()
		);
		// post has already thrown for most error statuses. An error code seen here can only be one
		// that assertValidResponse lets through, the agent-not-configured or agent-not-running
		// case, and its reason is returned as the status.
		if (isErrorCode(response.getStatusCode())) {
			return new GetThawStatusResponse(response.getReason());
		}
		else {
			JsonObject jsonObject = toModel(response.getContent(), JsonObject.class);
			// Otherwise the status string is the result member, compared by callers against the
			// FROZEN and THAWED values. A body without result reports FAILED.
			if (jsonObject.has("result")) {
				return new GetThawStatusResponse(jsonObject.get("result").getAsString());
			}
			else {
				return new GetThawStatusResponse(GetThawStatusResponse.THAW_STATUS.FAILED.getValue());
			}
		}
	}

	/**
	 * Freezes the specified Proxmox virtual machine using QEMU guest agent.
	 *
	 * <p>This method sends a fsfreeze command to the guest agent of the given VM
	 * and then polls the fsfreeze status until it reports FROZEN or the timeout elapses.</p>
	 *
	 * @param virtualMachineRequest the {@link VirtualMachineRequest} object containing VM ID and node information
	 * @param verifyTimeoutMs maximum time to wait for the guest agent to report a FROZEN
	 *                        status
	 * @return {@link ProxmoxConstants.API_RESPONSE_CODE#OK#getKey()} on success;
	 *         the error reason or agent error message otherwise
     */
	public String preFreezeFreezeVirtualMachine(VirtualMachineRequest virtualMachineRequest, long verifyTimeoutMs)
			throws Exception {
		// Stays null when the freeze request times out; the steps below check for that.
		ProxmoxHttpResponse response = null;
		try {
			response = postWithParams(
				null,
				"/api2/json/nodes/%s/qemu/%s/agent/fsfreeze-freeze",
				virtualMachineRequest.getNode(),
				virtualMachineRequest.getVmId()
			);
		} catch (ProxmoxConnectionTimeoutException ex) {
			// A timeout is logged rather than thrown, so the status polling below still decides
			// the outcome. Other exceptions propagate.
			System.out.print("Proxmox fsfreeze-freeze connection timed out: " + ex.getMessage());
		}
		GetThawStatusResponse waitResp = waitForFsfreezeStatus(virtualMachineRequest, GetThawStatusResponse.THAW_STATUS.FROZEN, verifyTimeoutMs);
		// Reaching FROZEN means success even if the freeze request itself returned an error
		// response.
		if (GetThawStatusResponse.THAW_STATUS.FROZEN.getValue().equals(waitResp.getStatus())) {
			return ProxmoxConstants.API_RESPONSE_CODE.OK.getKey();
		}
		// If FROZEN was not reached, an agent-related error status from the freeze request is
		// reported through its reason.
		if (response != null && isErrorCode(response.getStatusCode())) {
			return response.getReason();
		}
		// With a null response the helper fails to parse, swallows that failure, and returns the
		// last polled status, which is FAILED if every poll timed out.
		return getFreezeAgentErrorMessage(response, waitResp);
	}

	private GetThawStatusResponse waitForFsfreezeStatus(VirtualMachineRequest request,
			GetThawStatusResponse.THAW_STATUS target, long timeoutMs) throws Exception {
		// waited counts both request time and sleeps, so the deadline tracks elapsed wall-clock
		// time.
		long waited = 0;
		// Starts as FAILED so the caller gets FAILED if every poll times out.
		GetThawStatusResponse statusResponse = new GetThawStatusResponse(GetThawStatusResponse.THAW_STATUS.FAILED.getValue());
		// The loop always polls at least once. With timeoutMs 12000 and 200 ms per request: waited
		// is 200, 5200 after sleeping, 5400 after the second poll, 10400 after sleeping, 10600
		// after the third poll; 10600+5000 exceeds 12000, so there are three polls in total.
		while (true) {
			long startTime = System.currentTimeMillis();
			try {
				// Exceptions other than connection timeouts, such as HttpException, leave the loop
				// and propagate.
				statusResponse = getThawStatus(request);
				if (target.getValue().equals(statusResponse.getStatus())) {
					return statusResponse;
				}
			} catch (ProxmoxConnectionTimeoutException e) {
				// Timeouts are retried until the deadline.
			}
			long endTime = System.currentTimeMillis();
			waited += (endTime - startTime);
			// Each cycle counts the status request time plus the sleep against the timeout.
			if (waited + FSFREEZE_VERIFY_INTERVAL_MS >= timeoutMs) {
				// The loop breaks when the next sleep would end at or past timeoutMs, so no sleep
				// overruns the deadline.
				break;
			}
			Thread.sleep(FSFREEZE_VERIFY_INTERVAL_MS);
			waited += FSFREEZE_VERIFY_INTERVAL_MS;
		}
		// When the deadline passes, the last polled status is returned, not the target.
		return statusResponse;
	}

	private String getFreezeAgentErrorMessage(ProxmoxHttpResponse response, GetThawStatusResponse getThawStatusResponse) {
		// An empty message means no description was found; it is then replaced by the polled
		// status.
		String errorMessage = "";
		try {
			// A null response or a non-JSON body throws here, and the exception is swallowed,
			// leaving the message empty.
			JsonObject jsonObject = toModel(response.getContent(), JsonObject.class);
			errorMessage = getErrorDescription(jsonObject);
		} catch (Exception e) {
			// Ignore parsing errors, will use default error message
		}

		if (errorMessage.isEmpty()) {
			errorMessage = getThawStatusResponse.getStatus();
		}

		return errorMessage;
	}

	/**
	 * Accepts two result shapes. An object such as {"result":{"error":{"desc":"x"}}} gives x, and
	 * a primitive result is returned as its string; any other shape yields an empty string.
	 */
	private String getErrorDescription(JsonObject response) {
		if (response.has("result")) {
			if (response.get("result").isJsonObject()) {
				JsonObject result = response.getAsJsonObject("result");
				if (result.has("error") && result.get("error").isJsonObject()) {
					JsonObject error = result.getAsJsonObject("error");
					if (error.has("desc")) {
						return error.get("desc").getAsString();
					}
				}
			} else if (response.get("result").isJsonPrimitive()) {
				return response.get("result").getAsString();
			}
		}
		return "";
	}

	/**
	 * Thaws (unfreezes) the specified Proxmox virtual machine using QEMU guest agent.
	 *
	 * <p>This method sends a fsfreeze-thaw command to the guest agent of the given VM
	 * and then polls the fsfreeze status until it reports THAWED or the timeout elapses.</p>
	 *
	 * @param virtualMachineRequest the {@link VirtualMachineRequest} object containing VM ID and node information
	 * @param verifyTimeoutMs maximum time to wait for the guest agent to report a THAWED
	 *                        status after sending the thaw command
	 * @return {@link ProxmoxConstants.API_RESPONSE_CODE#OK#getKey()} on success;
	 *         the error reason or agent error message otherwise
	 */
	public String preFreezeThawVirtualMachine(VirtualMachineRequest virtualMachineRequest, long verifyTimeoutMs)
			throws Exception {
		ProxmoxHttpResponse response = null;
		try {
			response = postWithParams(
				null,
				"/api2/json/nodes/%s/qemu/%s/agent/fsfreeze-thaw",
				virtualMachineRequest.getNode(),
				virtualMachineRequest.getVmId()
			);
		} catch (ProxmoxConnectionTimeoutException ex) {
			System.out.print("Proxmox fsfreeze-thaw connection timed out: " + ex.getMessage());
		}
		// Same flow as the freeze path, with THAWED as the target status and a timed-out thaw
		// request logged and left null.
		GetThawStatusResponse waitResp = waitForFsfreezeStatus(virtualMachineRequest, GetThawStatusResponse.THAW_STATUS.THAWED, verifyTimeoutMs);
		if (GetThawStatusResponse.THAW_STATUS.THAWED.getValue().equals(waitResp.getStatus())) {
			return ProxmoxConstants.API_RESPONSE_CODE.OK.getKey();
		}
		if (response != null && isErrorCode(response.getStatusCode())) {
			return response.getReason();
		}
		return getFreezeAgentErrorMessage(response, waitResp);
	}

	public ProxmoxHttpResponse createVirtualMachine(String node, String jsonData) throws Exception {
		// Returns the raw response; unlike clone, no task id is parsed.
		return postWithParams(jsonData, "/api2/json/nodes/%s/qemu", node);
	}

	public TaskResponse cloneVirtualMachine(String node, String vmTemplateId, String jsonData) throws Exception {
		// The template id goes into the path, and jsonData carries the clone options as the
		// request body.
		ProxmoxHttpResponse response = postWithParams(jsonData, "/api2/json/nodes/%s/qemu/%s/clone", node, vmTemplateId);
		return parseTaskResponse(response);
	}

	public ProxmoxHttpResponse updateVirtualMachine(String node, String vmId, String jsonData) throws Exception {
		// Uses PUT on config; freezeVm, the lock methods and setStaticIpaddress POST to the same
		// path.
		return puttWithParams(jsonData,"/api2/json/nodes/%s/qemu/%s/config", node, vmId);
	}

  	public TaskResponse createVmSnapshot(String node, String vmId, String jsonData) throws Exception {
		ProxmoxHttpResponse response = postWithParams(jsonData, "/api2/json/nodes/%s/qemu/%s/snapshot", node, vmId);
		return parseTaskResponse(response);
	}

  	public TaskResponse rollbackVmToSnapshot(String node, String vmId, String name, String jsonData) throws Exception {
		ProxmoxHttpResponse response = postWithParams(jsonData, "/api2/json/nodes/%s/qemu/%s/snapshot/%s/rollback", node, vmId, name);
		return parseTaskResponse(response);
	}

  	// Sends a command to the QEMU monitor of the VM.
  	public ProxmoxHttpResponse executeMonitorCommand(String node, String vmId, String command) throws Exception {
		// node and vmid are repeated in the body next to the path, as in the other VM helpers; the
		// command text is passed through as given.
		JsonObject jsonData = new JsonObject();
		jsonData.addProperty("node", node);
		jsonData.addProperty("vmid", vmId);
		jsonData.addProperty("command", command);
		return postWithParams(jsonData.toString(), "/api2/json/nodes/%s/qemu/%s/monitor", node, vmId);
	}

	public List<Snapshot> getVmSnapshots(String node, String vmId) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/snapshot", node, vmId);
    	return getList(apiUrl, Snapshot.class);
	}

	public SnapshotConfig getVmSnapshotConfig(String node, String vmId, String name) throws Exception {
		try {
			String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/snapshot/%s/config", node, vmId, name);
			JsonObject jsonConfig = get(apiUrl, JsonObject.class);
			// A null conversion means the snapshot config is missing, and it is reported as
			// ProxmoxNotFoundException naming the snapshot, VM and node.
			SnapshotConfig snapshotConfig = JsonUtils.fromJsonObject(jsonConfig, SnapshotConfig.class);
			if (snapshotConfig == null) {
				throw new ProxmoxNotFoundException("Snapshot with name [" + name + "] is not found. (VmId: " + vmId + ", Node: " + node + ")");
			}
		
			// Only disks and NICs are derived for snapshots, unlike the full VM config path.
			List<VirtualDisk> disks = ProxmoxApiUtils.getVirtualDiskList(jsonConfig);
			List<VirtualNic> networks = ProxmoxApiUtils.getVirtualNicList(jsonConfig);

			snapshotConfig.setDisks(disks);
			snapshotConfig.setNetworks(networks);

			return snapshotConfig;
		 } catch (Throwable t) {
			// As in getVirtualMachineConfig, only not-found keeps its type; everything else is
			// wrapped.
			if (t instanceof ProxmoxNotFoundException) {
				throw t;
			}
			throw new ProxmoxException(t);
		 }
	}

  	public ProxmoxHttpResponse deleteVmSnapshot(String node, String vmId, String name, boolean doRemoveDisks) throws Exception {
		// Filled only when doRemoveDisks is true; the disks listed here are detached after the
		// snapshot delete finishes.
		List<VirtualDisk> unusedDisksToRemoval = new ArrayList<>();
		if (doRemoveDisks) {
			// Disks are selected before the delete, using the current snapshot list and VM config.
			// Any failure here is printed and leaves the list as far as it got, and the snapshot
			// is still deleted.
			try {
				List<Snapshot> currentVmSnapshots = getVmSnapshots(node, vmId);
				GetVirtualMachineConfigResponse currentVmConfigResponse = this.getVirtualMachineConfig(
					new GetVirtualMachineConfigRequest(node, Long.parseLong(vmId)));
				VirtualMachineConfig currentVmConfig = currentVmConfigResponse.getVmConfig();
				if (currentVmConfig != null && currentVmConfig.getUnusedDisks() != null) {
					for (VirtualDisk unusedDisk: currentVmConfig.getUnusedDisks()) {
						//Remove only unused disks that are not referenced by other snapshots.
						if (!isDiskSnapshotExists(node, vmId, name, currentVmSnapshots, unusedDisk)) {
							unusedDisksToRemoval.add(unusedDisk);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/snapshot/%s", node, vmId, name);
    	// The delete runs whatever the disk scan found, and its response is returned even if the
    	// disk cleanup later fails.
    	ProxmoxHttpResponse result =  delete(apiUrl);
		if (unusedDisksToRemoval.size() > 0) {
			// Waits while the VM config lock reads snapshot-delete, sleeping 5 s between checks.
			// counter < 60 caps this at 60 sleeps, about five minutes plus request time.
			int counter = 0;
			boolean isReady = false;
			try {
				while (!isReady && counter < 60) {
					GetVirtualMachineConfigResponse vmConfigResponse = this.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(node, Long.parseLong(vmId)));
					VirtualMachineConfig vmConfig = vmConfigResponse.getVmConfig();
					// Any other lock value, or no lock at all, counts as ready.
					if (vmConfig.getLock() != null && vmConfig.getLock().equalsIgnoreCase("snapshot-delete")) {
						Thread.sleep(5000);
						counter++;
					}
					else {
						isReady = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Disks are detached only once the lock has cleared; if the cap is reached first, they
			// stay in the VM config.
			if (isReady) {
				for (VirtualDisk unusedDisk: unusedDisksToRemoval) {
					VirtualDiskRequest deleteRequest = new VirtualDiskRequest();
					deleteRequest.setNode(node);
					deleteRequest.setVmId(vmId);
					// The disk name serves as the config key that detachDiskFromVm sends in its
					// delete parameter.
					deleteRequest.setDiskProtocol(unusedDisk.getName());
					try {
						this.detachDiskFromVm(deleteRequest);
					} catch (Exception e) {
						// Each disk is detached on its own; a failure is printed and the remaining
						// disks are still tried.
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns true when any other snapshot config lists a disk whose uuid equals that of
	 * diskToCheck. It issues one config request per remaining snapshot, and a null snapshot list
	 * counts as no reference.
	 */
	public boolean isDiskSnapshotExists(String nodeId, String vmId, String removalSnapshotName, List<Snapshot> currentVmSnapshots, VirtualDisk diskToCheck) {
		if (currentVmSnapshots == null) {
			return false;
		}

		for(Snapshot snapshot : currentVmSnapshots) {
			//Do not check data from currently removed snapshot or "current" snapshot
			if ((removalSnapshotName != null && removalSnapshotName.equals(snapshot.getName())) || snapshot.getName().equals("current")) {
				continue;
			}

			SnapshotConfig snapshotConfig = null;
			try {
				snapshotConfig = this.getVmSnapshotConfig(nodeId, vmId, snapshot.getName());
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}

			if (snapshotConfig != null && snapshotConfig.getDisks() != null) {
				for (VirtualDisk snapshotDisk : snapshotConfig.getDisks()) {
					// Matching is by uuid alone, whatever key or name the disk has in each config.
					if (snapshotDisk.getUuid().equals(diskToCheck.getUuid())) {
						return true;
					}
				}	
			}
		}

		return false;
	}

	public TaskResponse powerOnVm(VirtualMachineRequest request) throws Exception {
		// The body holds only node and vmid; the returned TaskResponse carries the UPID when the
		// response includes one.
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		String jsonContent = json.toString();
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/status/start", request.getNode(), request.getVmId());
		return parseTaskResponse(response);
	}

	public TaskResponse powerOffVm(VirtualMachineRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		String jsonContent = json.toString();
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/status/stop", request.getNode(), request.getVmId());
		return parseTaskResponse(response);
	}

	public TaskResponse shutdownVm(VirtualMachineRequest request, int timeoutSeconds, boolean forceStop) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		// timeout is sent in seconds as passed, and forceStop as 1 or 0; for example (60, true)
		// adds timeout 60 and forceStop 1.
		json.addProperty("timeout", timeoutSeconds);
		json.addProperty("forceStop", forceStop ? 1 : 0);
		String jsonContent = json.toString();
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/status/shutdown", request.getNode(), request.getVmId());
		return parseTaskResponse(response);
	}

	public TaskResponse freezeVm(VirtualMachineRequest request) throws Exception {
		return this.freezeVm(request, true);
	}

	public TaskResponse unFreezeVm(VirtualMachineRequest request) throws Exception {
		return this.freezeVm(request, false);
	}

	private TaskResponse freezeVm(VirtualMachineRequest request, boolean freeze) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		// freeze is sent as a JSON boolean and POSTed to config; freezeVm and unFreezeVm differ
		// only in this value.
		json.addProperty("freeze", freeze);
		String jsonContent = json.toString();
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
		return parseTaskResponse(response);
	}

	public TaskResponse lockVmForBackup(VirtualMachineRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		// Sets the config lock to backup through the same config endpoint.
		json.addProperty("lock", "backup");
		String jsonContent = json.toString();
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
		return parseTaskResponse(response);
	}

	public TaskResponse unLockVm(VirtualMachineRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		// delete=lock removes the lock key, and skiplock lets that update through even though the
		// VM is locked.
		json.addProperty("delete", "lock");
		json.addProperty("skiplock", true);
		String jsonContent = json.toString();
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
		return parseTaskResponse(response);
	}

	public TaskResponse setStaticIpaddress(SetStaticIpRequest request) throws Exception {
		JsonObject json = new JsonObject();
		// Keys are numbered in list order: the first entry becomes ipconfig0 and the second
		// ipconfig1.
		int index = 0;
		for (StaticIpConfig ipConfig : request.getIpConfigs()) {
			String ipConfigKey = "ipconfig" + index++;
			
			String ipconfigValue = "ip=" + ipConfig.getIp() + "/" + ipConfig.getPrefix();
			if (ipConfig.getGw() != null) {
				ipconfigValue += ",gw=" + ipConfig.getGw();
			}
			json.addProperty(ipConfigKey, ipconfigValue);
		}
		
		String jsonContent = json.toString();
		// request.getHost() supplies the node path segment; an empty ipConfigs list sends an empty
		// JSON object.
		ProxmoxHttpResponse response = postWithParams(jsonContent, "/api2/json/nodes/%s/qemu/%s/config", request.getHost(), request.getVmId());
		
		return parseTaskResponse(response);
	}

	private TaskResponse parseTaskResponse(ProxmoxHttpResponse response) {
		// Only error statuses that assertValidResponse let through reach this branch; they become
		// a failed TaskResponse carrying the reason.
		if (isErrorCode(response.getStatusCode())) {
			return TaskResponse.failed(response.getReason());
		}
		String upId = null;
		try {
			// The body is parsed only when it contains UPID:. Bodies without one, and bodies that
			// fail to parse, yield success with a null task id.
			if (response.getContent() != null && response.getContent().contains("UPID:")) {
				JsonObject data = JsonUtils.fromJson(response.getContent(), JsonObject.class);
				upId = (data != null && data.has("data")) ? data.get("data").getAsString() : null;
			}
		} catch (Throwable e) {
			//ignore it
		}
		return TaskResponse.success(upId);
	}

	/**
	 * Base body shared by most VM operations; callers add operation-specific keys to the returned
	 * object.
	 */
	private JsonObject getVirtualMachineJsonRequest(VirtualMachineRequest request) {
		JsonObject json = new JsonObject();
		json.addProperty("node", request.getNode());
		json.addProperty("vmid", request.getVmId());
		return json;
	}

	public void destroyVm(VirtualMachineRequest virtualMachineRequest, boolean purge, boolean destroyUnreferencedDisks) throws Exception {
		// purge and destroy-unreferenced-disks go in the query string as 1 or 0. The response is
		// discarded, so only an exception from assertValidResponse reports a failure.
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s?purge=%s&destroy-unreferenced-disks=%s",
				virtualMachineRequest.getNode(), virtualMachineRequest.getVmId(),
				purge ? "1" : "0",
				destroyUnreferencedDisks ? "1" : "0");
		delete(apiUrl);
	}

	/**
	 * Same as {@link #destroyVm} but returns the Proxmox task (UPID) so callers can poll
	 * {@code getTaskStatus} until destroy completes.
	 */
	public TaskResponse destroyVmAndGetResponse(VirtualMachineRequest virtualMachineRequest, boolean purge, boolean destroyUnreferencedDisks) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s?purge=%s&destroy-unreferenced-disks=%s",
				virtualMachineRequest.getNode(), virtualMachineRequest.getVmId(),
				purge ? "1" : "0",
				destroyUnreferencedDisks ? "1" : "0");
		// Same request as destroyVm, but the response is kept and parsed for the UPID.
		ProxmoxHttpResponse response = delete(apiUrl);
		return parseTaskResponse(response);
	}

	public Storage getStorageConfig(String name) throws Exception {
		String apiUrl = String.format("/api2/json/storage/%s", name);
		try {
    		return get(apiUrl, Storage.class);
        } catch (Exception ex) {
            // Any failure is wrapped with the storage name and the original cause.
            throw new ProxmoxException("Can not get configuration for storage " + name, ex);
        }
    }

    public boolean isSnapshotAsVolumeChainEnabled(String name) throws Exception {
        // Reads the flag from the cluster storage config returned by getStorageConfig, not from
        // node storage status.
        return getStorageConfig(name).isSnapshotAsVolumeChainEnabled();
    }

	public List<StorageContent> getStorageContents(String node, String name) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/storage/%s/content", node, name);
		return getList(apiUrl, StorageContent.class);
	}

	public ProxmoxHttpResponse createStorage(String jsonData) throws Exception {
        // The format has no placeholders, so postWithParams leaves the path unchanged.
        return postWithParams(jsonData, "/api2/json/storage");
    }

	public List<Storage> getStoragesByType(String type) throws Exception {
		// type is inserted into the query string without URL encoding.
		String apiUrl = String.format("/api2/json/storage?type=%s", type);
		return getList(apiUrl, Storage.class);
	}

	public ProxmoxHttpResponse deleteStorage(String name) throws Exception {
        String apiUrl = String.format("/api2/json/storage/%s", name);
        return delete(apiUrl);
    }

	public List<IscsiInfo> scanIscsiServer(String node, String portal) throws Exception {
		// portal is inserted into the query string without URL encoding, unlike the file path in
		// vmAgentFileRead.
		String apiUrl = String.format("/api2/json/nodes/%s/scan/iscsi?portal=%s", node, portal);
		return getList(apiUrl, IscsiInfo.class);
	}

 	public ProxmoxHttpResponse createFirewallAliases(FirewallAlias firewallAlias, VirtualMachineRequest virtualMachineRequest) throws Exception {
		// The model is serialized and parsed back into a JsonObject so that vmid and node can be
		// added to the body; the other firewall create methods do the same.
		String aliasJsonStr = JsonUtils.toJson(firewallAlias);
		JsonObject aliasJson = JsonParser.parseString(aliasJsonStr).getAsJsonObject();

		aliasJson.addProperty("vmid", virtualMachineRequest.getVmId());
		aliasJson.addProperty("node", virtualMachineRequest.getNode());
        return postWithParams(aliasJson.toString(), "/api2/json/nodes/%s/qemu/%s/firewall/aliases", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
    }

 	public ProxmoxHttpResponse createFirewallIpSet(FirewallIpSet firewallIpSet, VirtualMachineRequest virtualMachineRequest) throws Exception {
		String ipSetJsonStr = JsonUtils.toJson(firewallIpSet);
		JsonObject ipSetJson = JsonParser.parseString(ipSetJsonStr).getAsJsonObject();

		ipSetJson.addProperty("vmid", virtualMachineRequest.getVmId());
		ipSetJson.addProperty("node", virtualMachineRequest.getNode());

		//remove detail object
		ipSetJson.remove("detail");

        // detail holds the entries text that getFirewallConfig fills in. It is removed so only the
        // set itself is posted; entries go through createFirewallIpSetDetail.
        return postWithParams(ipSetJson.toString(), "/api2/json/nodes/%s/qemu/%s/firewall/ipset", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
    }

	public ProxmoxHttpResponse createFirewallIpSetDetail(FirewallIpSetDetail firewallIpSetDetail, VirtualMachineRequest virtualMachineRequest, String ipSetName) throws Exception {
		String ipSetJsonDetailStr = JsonUtils.toJson(firewallIpSetDetail);
		JsonObject ipSetDetailJson = JsonParser.parseString(ipSetJsonDetailStr).getAsJsonObject();

		ipSetDetailJson.addProperty("vmid", virtualMachineRequest.getVmId());
		ipSetDetailJson.addProperty("node", virtualMachineRequest.getNode());

		// Posts one entry into the ipset named in the path.
		return postWithParams(ipSetDetailJson.toString(), "/api2/json/nodes/%s/qemu/%s/firewall/ipset/%s", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId(), ipSetName);
	}

	public ProxmoxHttpResponse createFirewallOption(FirewallOption firewallOption, VirtualMachineRequest virtualMachineRequest) throws Exception {
		String optionJsonStr = JsonUtils.toJson(firewallOption);
		JsonObject optionJson = JsonParser.parseString(optionJsonStr).getAsJsonObject();

		optionJson.addProperty("vmid", virtualMachineRequest.getVmId());
		optionJson.addProperty("node", virtualMachineRequest.getNode());

		// Options are sent with PUT, while the other firewall create calls use POST.
		return puttWithParams(optionJson.toString(), "/api2/json/nodes/%s/qemu/%s/firewall/options", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
	}

	public ProxmoxHttpResponse createFirewallRule(FirewallRule firewallRule, VirtualMachineRequest virtualMachineRequest) throws Exception {
		String ruleJsonStr = JsonUtils.toJson(firewallRule);
		JsonObject ruleJson = JsonParser.parseString(ruleJsonStr).getAsJsonObject();

		ruleJson.addProperty("vmid", virtualMachineRequest.getVmId());
		ruleJson.addProperty("node", virtualMachineRequest.getNode());

		return postWithParams(ruleJson.toString(), "/api2/json/nodes/%s/qemu/%s/firewall/rules", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
	}

	public JsonObject getFirewallAliases(VirtualMachineRequest virtualMachineRequest) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/firewall/aliases", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
		// The firewall getters return the whole response envelope, including its data member,
		// rather than an unwrapped model.
		return getFullResponse(apiUrl, JsonObject.class);
	}

	public JsonObject getFirewallIpset(VirtualMachineRequest virtualMachineRequest) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/firewall/ipset", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
		return getFullResponse(apiUrl, JsonObject.class);
	}

	public JsonObject getFirewallIpsetDetail(VirtualMachineRequest virtualMachineRequest, String ipSetName) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/firewall/ipset/%s", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId(), ipSetName);
		return getFullResponse(apiUrl, JsonObject.class);
	}

	public JsonObject getFirewallRules(VirtualMachineRequest virtualMachineRequest) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/firewall/rules", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
		return getFullResponse(apiUrl, JsonObject.class);
	}

	public JsonObject getFirewallOptions(VirtualMachineRequest virtualMachineRequest) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/firewall/options", virtualMachineRequest.getNode(), virtualMachineRequest.getVmId());
		return getFullResponse(apiUrl, JsonObject.class);
	}

	public FirewallConfig getFirewallConfig(VirtualMachineRequest virtualMachineRequest) throws Exception {
		// Requests run in order: aliases, ipsets, one detail request per set, rules, options. A
		// failure in any call other than a detail read aborts the whole method.
		JsonObject firewallAliases = getFirewallAliases(virtualMachineRequest);
		JsonObject firewallIpset = getFirewallIpset(virtualMachineRequest);
		// The ipset envelope is parsed into FirewallIpSet models so the name of each set can drive
		// a detail request.
		List<FirewallIpSet> firewallIpSetList = JsonUtils.fromJsonArray(firewallIpset.toString(), FirewallIpSet.class);
		for (FirewallIpSet firewallIpSet : firewallIpSetList) {
			try {
				JsonObject ipSetDetailResponse = getFirewallIpsetDetail(virtualMachineRequest, firewallIpSet.getName());
				// The detail envelope is stored on the set as a JSON string. A failed detail read
				// leaves it unset, and the set is still included.
				firewallIpSet.setDetail(ipSetDetailResponse.toString());
			} catch (Exception e) {
				//keep the ip set without detail if the detail cannot be read
			}
		}
		// Rebuilt as {"data":[...]} so the ipset object has the same envelope shape as the other
		// sections while carrying the details.
		firewallIpset = JsonParser.parseString("{\"data\":" + JsonUtils.toJson(firewallIpSetList) + "}").getAsJsonObject();
		JsonObject firewallRules = getFirewallRules(virtualMachineRequest);
		JsonObject firewallOptions = getFirewallOptions(virtualMachineRequest);

		return new FirewallConfig().setAliases(firewallAliases).setIpSet(firewallIpset).setRules(firewallRules).setOptions(firewallOptions);
	}

	public ProxmoxHttpResponse attachDiskToVm(VirtualDiskRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(new VirtualMachineRequest(request.getNode(), request.getVmId()));
		// The disk protocol string is the config key, and the disk path is its value.
		json.addProperty(request.getDiskProtocol(), request.getDiskPath());

		return puttWithParams(json.toString(), "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
	}

	public ProxmoxHttpResponse detachDiskFromVm(VirtualDiskRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(new VirtualMachineRequest(request.getNode(), request.getVmId()));
		// Detaching sends that same key in the delete parameter.
		json.addProperty("delete", request.getDiskProtocol());

		return puttWithParams(json.toString(), "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
	}

	public ProxmoxHttpResponse setVmProtectionMode(VirtualMachineRequest request, int protectionMode) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);
		// Only 0 and 1 change anything: 0 deletes the protection key and 1 sets it. Any other
		// value sends just node and vmid.
		if (protectionMode == 0) {
			json.addProperty("delete", "protection");
		}
		if (protectionMode == 1) {
			json.addProperty("protection", protectionMode);
		}

		return puttWithParams(json.toString(), "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
	}

	public ProxmoxHttpResponse resizeVmDisk(VirtualDiskRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(new VirtualMachineRequest(request.getNode(), request.getVmId()));
		json.addProperty("disk", request.getDiskProtocol());
		// The disk key and size are passed exactly as the request holds them.
		json.addProperty("size", request.getSize());

		return puttWithParams(json.toString(), "/api2/json/nodes/%s/qemu/%s/resize", request.getNode(), request.getVmId());
	}

	public String getKernelVersion(VirtualMachineRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/agent/get-osinfo", request.getNode(), request.getVmId());
		JsonObject data = get(apiUrl, JsonObject.class);
		// Expects result to be an object holding kernel-version. A missing key throws a
		// RuntimeException, and a result that is not an object makes getAsJsonObject throw.
		if (data.has("result")) {
			JsonObject result = data.get("result").getAsJsonObject();
			if (result.has("kernel-version")) {
				return result.get("kernel-version").getAsString();
			}
			else {
				throw new RuntimeException("Result does not contain kernel-version");
			}
		}
		else {
			throw new RuntimeException("Result is not a JSON array");
		}
	}

	public ProxmoxHttpResponse removeNetworkFromVm(NetworkRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(new VirtualMachineRequest(request.getNode(), request.getVmId()));
		// Removing a NIC sends its config key in delete, just as a disk detach does.
		json.addProperty("delete", request.getNetworkProtocol());

		return puttWithParams(json.toString(), "/api2/json/nodes/%s/qemu/%s/config", request.getNode(), request.getVmId());
	}

	public ProxmoxHttpResponse convertToVmTemplate(VirtualMachineRequest request) throws Exception {
		JsonObject json = this.getVirtualMachineJsonRequest(request);

		// The template conversion is a POST whose body holds only node and vmid.
		return postWithParams(json.toString(), "/api2/json/nodes/%s/qemu/%s/template", request.getNode(), request.getVmId());
	}

	public String vmAgentFileRead(String node, String vmId, String filePath) throws Exception {
		// URLEncoder applies form encoding in UTF-8, so a space becomes + and / becomes %2F; for
		// example /tmp/a b becomes %2Ftmp%2Fa+b.
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/agent/file-read?file=%s", node, vmId, URLEncoder.encode(filePath, StandardCharsets.UTF_8));
		JsonObject result = getFullResponse(apiUrl, JsonObject.class);
		// Reads data.content from the full envelope and returns null when any level is absent.
		if (result != null && result.get("data") != null && result.get("data").getAsJsonObject().get("content") != null) {
			return result.get("data").getAsJsonObject().get("content").getAsString();
		}
		return null;
	}

	/**
	 * Writes a file inside the guest VM via qemu-guest-agent.
	 */
	public ProxmoxHttpResponse vmAgentFileWrite(String node, String vmId, String filePath, String content) throws Exception {
		JsonObject jsonData = new JsonObject();
		jsonData.addProperty("node", node);
		jsonData.addProperty("vmid", vmId);
		jsonData.addProperty("file", filePath);
		jsonData.addProperty("content", content);
		// Content is sent as plain text, not encoded.
		jsonData.addProperty("encode", 0);
		// node and vmid are sent in both the body and the path.
		return postWithParams(jsonData.toString(), "/api2/json/nodes/%s/qemu/%s/agent/file-write", node, vmId);
	}
	
	public TaskStatus getTaskStatus(String hostId, String taskId) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/tasks/%s/status", hostId, taskId);
    	return get(apiUrl, TaskStatus.class);
    }

	public ProxmoxHttpResponse stopRunningTask(String hostId, String taskId) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/tasks/%s", hostId, taskId);
		// A DELETE on the task resource is the stop request; the response is returned unparsed.
		return delete(apiUrl);
	}

	public List<TaskLogLine> getTaskLog(String hostId, String taskId, int maxLines) throws Exception {
		// Reads from the first line, with maxLines as the limit.
		String apiUrl = String.format("/api2/json/nodes/%s/tasks/%s/log?start=0&limit=%s", hostId, taskId, maxLines);
		return getList(apiUrl, TaskLogLine.class);
	}

	/**
	 * Fetches only the last {@code tailLines} of the task log. A 1-line probe
	 * returns the {@code total} count, from which the {@code start} offset of
	 * the tail window is derived.
	 */
	public List<TaskLogLine> getTaskLogTail(String hostId, String taskId, int tailLines) throws Exception {
		String probeUrl = String.format("/api2/json/nodes/%s/tasks/%s/log?start=%s&limit=%s", hostId, taskId, 0, 1);
		// The probe uses the raw get so the total member of the envelope is still available.
		ProxmoxHttpResponse probeResponse = get(probeUrl);
		long total = 0;
		JsonObject envelope = JsonParser.parseString(probeResponse.getContent()).getAsJsonObject();
		if (envelope.has("total") && !envelope.get("total").isJsonNull()) {
			total = envelope.get("total").getAsLong();
		}
		long start = Math.max(0, total - tailLines);
		String apiUrl = String.format("/api2/json/nodes/%s/tasks/%s/log?start=%s&limit=%s", hostId, taskId, start, tailLines);
		return getList(apiUrl, TaskLogLine.class);
	}

	public List<NodeTask> getActiveVmTasks(String hostId, String vmId) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/tasks?source=active&vmid=%s", hostId, vmId);
		return getList(apiUrl, NodeTask.class);
	}

	public ProxmoxHttpResponse postWithParams(String content, String apiFormat, Object... args) throws Exception {
		// apiFormat needs one %s per argument, and the values are inserted without escaping.
		String apiUrl = String.format(apiFormat, args);
		return post(apiUrl, content);
    }

 	/**
 	 * Every request helper follows the same sequence: getConnection, which may log in first, then
 	 * assertValidResponse, then conversion.
 	 */
 	private <T> T get(String url, Class<T> clazz) throws Exception {
    	ProxmoxHttpResponse response = getConnection().get(url);
    	assertValidResponse(response);
    	return toModel(response.getContent(), clazz);
    }

	private <T> T getFullResponse(String url, Class<T> clazz) throws Exception {
		ProxmoxHttpResponse response = getConnection().get(url);
		assertValidResponse(response);
		// Unlike get, which converts through toModel, this parses the whole body with
		// JsonUtils.fromJson, so callers read the data member themselves.
		return JsonUtils.fromJson(response.getContent(), clazz);
	}

	private ProxmoxHttpResponse get(String url) throws Exception {
    	// Returns the checked response unconverted, for callers that need the status code or the
    	// raw envelope.
    	ProxmoxHttpResponse response = getConnection().get(url);
    	assertValidResponse(response);
    	return response;
    }
	
	private <T> List<T> getList(String url, Class<T> clazz) throws Exception {
    	ProxmoxHttpResponse response = getConnection().get(url);
    	assertValidResponse(response);
    	return toModels(response.getContent(), clazz);
    }

    private ProxmoxHttpResponse post(String url, String content) throws Exception {
    	// Error statuses throw here before any caller sees them, except the two agent cases that
    	// assertValidResponse lets through.
    	ProxmoxHttpResponse response = getConnection().post(ProxmoxHttpRequest.post(url, content));
		assertValidResponse(response);
    	return response;
    }

	private ProxmoxHttpResponse put(String url, String content) throws Exception {
    	ProxmoxHttpResponse response = getConnection().put(ProxmoxHttpRequest.put(url, content));
		assertValidResponse(response);
    	return response;
    }
	
	public ProxmoxHttpResponse puttWithParams(String content, String apiFormat, Object... args) throws Exception {
		String apiUrl = String.format(apiFormat, args);
		// PUT counterpart of postWithParams.
		return put(apiUrl, content);
    }

    private ProxmoxHttpResponse delete(String url) throws Exception {
    	ProxmoxHttpResponse response = getConnection().delete(url);
    	assertValidResponse(response);
    	return response;
    }
    
    private void assertValidResponse(ProxmoxHttpResponse response) throws Exception {
    	// The checks run in a fixed order, and the first match decides the exception.
    	String errorMessage = response.getReason();
    	if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.UNAUTHORIZED.getValue()) {
    		throw new AuthInvalidException();
    	}
		if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.FORBIDDEN.getValue()) {
    		throw new AccessForbiddenException();
    	}

    	// The NOT_EXIST and CONNECTION_TIME_OUT cases also require the reason text to contain the
    	// key of that code; a status match alone falls through to the later checks. The reason
    	// must be non-null when the status matches.
    	if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NOT_EXIST.getValue() &&
			response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NOT_EXIST.getKey())) {
    		throw new ProxmoxNotFoundException(errorMessage);
    	}
    	
    	if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getValue() &&
			response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getKey())) {
    		throw new ProxmoxConnectionTimeoutException(response.getReason());
    	}

    	// Agent-not-configured and agent-not-running responses are returned to the caller. This is
    	// why getThawStatus and parseTaskResponse can still see an error code.
    	if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getValue() &&
			response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey())) {
				//No throw; the caller handles a missing agent
		} else if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getValue() &&
				response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey())) {
			//No throw; the caller handles a stopped agent

		} else if ((response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.INTERNAL_SERVER_ERROR.getValue() && (response.getContent() == null || response.getContent().isEmpty())) ||
				   response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.METHOD_NOT_ALLOWED.getValue() ||
				   response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NOT_FOUND.getValue()) {
			// An INTERNAL_SERVER_ERROR with an empty body, METHOD_NOT_ALLOWED and NOT_FOUND are
			// all reported as the host not being a usable API target.
			throw new InvalidTargetHostException();
		} else if (isNotFoundResponse(response)) {
			// A BAD_REQUEST whose body mentions a missing object is reported as not found rather
			// than as a generic HTTP error.
			throw new ProxmoxNotFoundException(errorMessage);
		} else if (isErrorCode(response.getStatusCode())) {
    		// Any remaining error code becomes an HttpException carrying the status and reason.
    		throw new HttpException(response.getStatusCode(),  errorMessage);
    	}
    }
    
    /**
     * The body is lower-cased before matching, so text such as Does Not Exist also counts.
     */
    boolean isNotFoundResponse(ProxmoxHttpResponse response) {
		return response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.BAD_REQUEST.getValue() &&
			response.getContent() != null &&
			(response.getContent().toLowerCase().contains("no such") || response.getContent().toLowerCase().contains("does not exist"));
	}
    
    /**
     * Success is the inclusive range from OK to NO_CONTENT; any code below or above it is an
     * error.
     */
    public boolean isErrorCode(int httpStatusCode) {
        return httpStatusCode < ProxmoxConstants.API_RESPONSE_CODE.OK.getValue() || httpStatusCode > ProxmoxConstants.API_RESPONSE_CODE.NO_CONTENT.getValue();
    }


	/**
	 * Authenticates with the Proxmox API and sets the ticket and CSRF token on the connection.
	 */
	private void login() throws Exception {
    	// Sends the stored username, which already carries the @pam suffix.
    	CreateTicketRequest createTicketRequest = new CreateTicketRequest(this.username, this.password);

    	// Uses the connection directly instead of getConnection, since getConnection calls login
    	// and would recurse.
    	ProxmoxHttpResponse response = connection.post(ProxmoxHttpRequest.post("/api2/json/access/ticket", toContent(createTicketRequest)));
    	assertValidResponse(response);
        CreateTicketResponse createTicketResponse = toModel(response.getContent(), CreateTicketResponse.class);
        // authorizedTime is set only after the ticket is stored, so a failed login leaves
        // isNeedLogin true and the next request retries.
        connection.setAuthorization(createTicketResponse.getTicket(), createTicketResponse.getCsrfPreventionToken());
        this.authorizedTime = Instant.now();
    }

    private static <T> T toModel(String content, Class<T> clazz) {
		return JsonUtils.fromJsonObject(content, clazz);
    }

    private static <T> List<T> toModels(String content, Class<T> clazz) {
		return JsonUtils.fromJsonArray(content, clazz);
	}

    private static String toContent(Object request) {
		return JsonUtils.toJson(request);
	}

	/**
	 * Executes a command in a QEMU guest VM using the qemu-guest-agent.
	 *
	 * <p>This method calls the Proxmox {@code /agent/exec} endpoint to run a command
	 * inside the VM and returns the process ID (PID) assigned to the executed command.</p>
	 *
	 * <p>The {@code commands} parameter holds the command and its arguments,
	 * i.e. <code>"command": ["uname", "-r"]</code> -> <code>uname -r</code></p>
	 *
	 * <p>The returned PID can be used to query execution status using
	 * {@code vmAgentCheckExecutionStatus}.</p>
	 *
	 * @param node the Proxmox node where the VM is hosted
	 * @param vmId the unique identifier of the target VM
	 * @param commands the command and its arguments
	 * @return the PID of the executed command, or null if the response does not contain a PID
	 * @throws Exception if the HTTP request fails or response parsing fails
	 */
	public String vmAgentExecuteCommand(String node, String vmId, String[] commands) throws Exception {
		JsonObject jsonData = new JsonObject();
		jsonData.addProperty("node", node);
		jsonData.addProperty("vmid", vmId);
		JsonArray jsonArray = new JsonArray();
		// Each element becomes one array item in the same order, so every argument keeps its own
		// boundaries.
		for (String cmd : commands) {
			jsonArray.add(cmd);
		}
		jsonData.add("command", jsonArray);

		ProxmoxHttpResponse response = postWithParams(jsonData.toString(), "/api2/json/nodes/%s/qemu/%s/agent/exec", node, vmId);
		// The PID is read from data.pid of the full envelope. It is null when the body or any
		// level is missing, which waitForCommandCompleted treats as nothing to wait for.
		if (response.getContent() != null) {
			JsonObject result = JsonUtils.fromJson(response.getContent(), JsonObject.class);
			if (result != null && result.get("data") != null && result.get("data").getAsJsonObject().get("pid") != null) {
				return result.get("data").getAsJsonObject().get("pid").getAsString();
			}
		}
		return null;
	}

	public OsInfo getOsInfo(VirtualMachineRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/agent/get-osinfo", request.getNode(), request.getVmId());
		JsonObject data = get(apiUrl, JsonObject.class);
		// Returns null rather than throwing when result is absent or is not an object, unlike
		// getKernelVersion.
		if (data != null && data.has("result") && data.get("result").isJsonObject()) {
			return JsonUtils.fromJson(data.get("result").toString(), OsInfo.class);
		} else {
			return null;
		}
	}

	/**
	 * Retrieves the execution status of a command previously executed
	 * via the QEMU guest agent.
	 *
	 * <p>This method queries the Proxmox {@code /agent/exec-status} endpoint
	 * to obtain information about the command execution identified by the given PID.</p>
	 *
	 * @param node the Proxmox node where the VM is hosted
	 * @param vmId the unique identifier of the target VM
	 * @param pid the process ID returned by {@code vmAgentExecuteCommand}
	 * @return an {@link ExecStatus} object containing execution state and exit code
	 * @throws Exception if the HTTP request fails or response parsing fails
	 */
	public ExecStatus vmAgentCheckExecutionStatus(String node, String vmId, String pid) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/agent/exec-status?pid=%s", node, vmId, pid);
    	return get(apiUrl, ExecStatus.class);
	}

	private ExecStatus waitForCommandCompleted(String nodeId, String vmId, String pid) throws Exception {
		ExecStatus execStatus = null;
		Integer exitCode = null;
		// A null pid returns null at once, without polling.
		if (pid != null) {
			int timeSpent = 0;
			// Sleeps before each poll, so the first check comes after 5 s. The loop ends when
			// exited is 1 or when timeSpent exceeds 14,400,000 ms, which allows at most 2,881
			// polls.
			do {
				Thread.sleep(TIMEOUT_SCRIPT_RETRY);
				timeSpent = timeSpent + TIMEOUT_SCRIPT_RETRY;
				execStatus = vmAgentCheckExecutionStatus(nodeId, vmId, pid);
				if (execStatus.getExited() == 1) {
					exitCode = execStatus.getExitcode();
				}
			} while (timeSpent <= TIMEOUT_SCRIPT_EXECUTION && exitCode == null);
		}
		// When the time limit is hit, the last status, which still shows the command running, is
		// returned rather than an exception.
		return execStatus;
	}

	public ExecStatus vmAgentExecuteCommandWaitForComplete(String nodeId, String vmId, String[] commands) throws Exception {
		String pid = vmAgentExecuteCommand(nodeId, vmId, commands);
		return waitForCommandCompleted(nodeId, vmId, pid);
	}

	/**
	 * Example: ("ls", "-l", "/tmp") gives [ls, -l, /tmp]; with no params the array holds only the
	 * command.
	 */
	public String[] getExecCommandParamsList(String command, String... params) {
		List<String> result = new ArrayList<>();
		result.add(command);
		result.addAll(Arrays.asList(params));

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Returns the raw get-osinfo response, used to check the QEMU guest agent status.
	 */
	public ProxmoxHttpResponse qemuGuestAgentStatus(VirtualMachineRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/agent/get-osinfo", request.getNode(), request.getVmId());
    	// Returns the raw response so callers can inspect its status code; agent-not-configured
    	// and agent-not-running responses pass assertValidResponse.
    	return get(apiUrl);
	}

	public VirtualMachinePendingConfig getVirtualMachinePendingConfig(GetVirtualMachineConfigRequest request) throws Exception {
		String apiUrl = String.format("/api2/json/nodes/%s/qemu/%s/pending", request.getNode(), request.getVmId());
		VirtualMachinePendingConfig result = null;
		try {
    		ProxmoxHttpResponse httpResponse = get(apiUrl);
			// An empty body returns null, so getVirtualMachineConfig falls back to the stored
			// config.
			if (StringUtils.isEmpty(httpResponse.getContent())) {
				System.out.print("Vm pending config not found. ID: " + request.getVmId());
				return result;
			}
			
			result = ProxmoxApiUtils.getVirtualMachinePendingConfig(httpResponse.getContent());
    	} catch (Exception ex) {
			System.out.print("Can not get Vm pending configuration. ID " + request.getVmId());
    		return result;
        }

		return result;
	}
}
