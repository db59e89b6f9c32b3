/*
 * Sends HTTPS requests to a Proxmox VE API server through one HTTP client, which is built in the
 * constructor and can be routed through a proxy transporter. Callers set either an API token or a
 * cookie plus CSRF token pair, and every get/post/put/delete wrapper funnels into
 * sendRequestGetResponse. That method builds the Apache request, attaches auth headers, executes
 * it with bounded retries and wraps the status, body, reason and chosen headers in a
 * ProxmoxHttpResponse. Debug logging settings are static and shared by every instance. After close
 * the client field is null, so later requests fail.
 */
package com.company.product.libs.proxmox.service.connection;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nakivo.proxy.connection.HttpClientConfig;
import com.nakivo.proxy.connection.HttpClientContext;
import com.nakivo.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class ProxmoxConnection implements AutoCloseable {

    private static final String SERVER_URL_TEMPLATE = "https://%s";
    private final String serverUrl;
    private final ProxyTransporterHostInfo proxyTransporterInfo;
    /**
     * Session credentials sent on every request unless apiToken is set, which takes precedence
     * over both.
     */
    private String pveAuthCookie;
    private String csrfPreventionToken;
    private String apiToken;
    private HttpClientContext httpClient;
    /**
     * Static and volatile, so one setDebugMode call switches logging for all connections on all
     * threads.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logPasswordsInDebugMode;
    private static volatile Logger logger = null;
    /**
     * Caps retries at 6, so one call makes at most 7 attempts. Status-based retries sleep
     * DEFAULT_RETRY_AFTER seconds each, up to 60 seconds in total.
     */
    private static final int RETRY_COUNT = 6;
    private static final int DEFAULT_RETRY_AFTER = 10; // in seconds

    private static final String SENSITIVE_STRING = "[*********]";

    /**
     * The client is created eagerly here, so a failure to build it surfaces as a constructor
     * exception.
     */
    public ProxmoxConnection(String host, Integer port, ProxyTransporterHostInfo proxyTransporter) throws Exception {
        this.serverUrl = String.format(SERVER_URL_TEMPLATE, host + ":" + port);
        this.proxyTransporterInfo = proxyTransporter;
        this.httpClient = createHttpClient();
    }

    @Override
    public void close() throws Exception {
        try {
            if (null != this.httpClient) {
                this.httpClient.close();
                this.httpClient = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Logging needs both debugMode true and a non-null logger. Passing a null logger silences
     * debug output even when debugMode is true.
     */
    public static void setDebugMode(boolean debugMode, boolean logPasswordsInDebugMode, Logger logger) {
        ProxmoxConnection.logger = logger;
        ProxmoxConnection.debugMode = debugMode;
        ProxmoxConnection.logPasswordsInDebugMode = logPasswordsInDebugMode;
        if (null != logger) {
            logger.info("Proxmox Java lib entering debug mode.");
        }
    }

    public String toFullForm(String url) {
        if (url.startsWith("https://")) {
            return url;
        }
        return this.serverUrl + url;
    }

    public String getPveAuthCookie() {
        return this.pveAuthCookie;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    /**
     * Any non-null token, including an empty string, counts and suppresses the cookie and CSRF
     * headers.
     */
    public boolean hasApiToken() {
        return this.apiToken != null;
    }

    /**
     * Used only while no API token is set. Either value may be null, in which case its header is
     * omitted.
     */
    public void setAuthorization(String pveAuthCookie, String csrfPreventionToken) {
        this.pveAuthCookie = pveAuthCookie;
        this.csrfPreventionToken = csrfPreventionToken;
    }

    /**
     * The HTTP verb comes from the request object, not from the overload name; post, put and
     * delete with a request all behave identically.
     */
    public ProxmoxHttpResponse post(ProxmoxHttpRequest request) throws Exception {
        return sendRequestGetResponse(request);
    }

    public ProxmoxHttpResponse post(String url) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.post(url));
    }

    public ProxmoxHttpResponse post(String url, String[] returnHeaders) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.post(url, returnHeaders));
    }

    public ProxmoxHttpResponse put(ProxmoxHttpRequest request) throws Exception {
        return sendRequestGetResponse(request);
    }

    public ProxmoxHttpResponse delete(ProxmoxHttpRequest request) throws Exception {
        return sendRequestGetResponse(request);
    }

    public ProxmoxHttpResponse delete(String url) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.delete(url));
    }

    public ProxmoxHttpResponse get(String url) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.get(url));
    }

    /**
     * Tries the request, reads the whole body, checks the retry rules, and returns only the final
     * response. Any failure on an interrupted thread is reported as InterruptedException.
     */
    private ProxmoxHttpResponse sendRequestGetResponse(ProxmoxHttpRequest request) throws Exception {
        HttpUriRequestBase httpRequest = null;
        CloseableHttpResponse httpResponse = null;
        HttpEntity responseEntity = null;
        // The client's hash code tags every log line of one connection so its send and receive
        // entries can be paired.
        String logPrefix = this.httpClient.hashCode() + "_";
        try {
            String uri = toFullForm(request.getUrl());
            httpRequest = createHttpRequest(request.getMethod(), uri);
            if (request.getContentType() != null && !request.getContentType().isEmpty()) {
                httpRequest.addHeader("Content-Type", request.getContentType());
            }

        // Token auth and cookie auth are exclusive. With a token, neither the Cookie nor the
        // CSRFPreventionToken header is sent.
        if (this.apiToken != null) {
            httpRequest.addHeader("Authorization", "PVEAPIToken=" + apiToken);
        } else {
            if (this.pveAuthCookie != null) {
                httpRequest.addHeader("Cookie", "PVEAuthCookie=" + this.pveAuthCookie);
            }
            if (this.csrfPreventionToken != null) {
                httpRequest.addHeader("CSRFPreventionToken", this.csrfPreventionToken);
            }
        }
        String body = null;
        // Content is encoded as UTF-8. A null content sends no entity at all, while an empty
        // string sends an empty one.
        if (request.getContent() != null) {
            body = request.getContent();
            httpRequest.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }

            if (debugMode && logger != null) {
                logOutgoingMessage(logger, logPrefix + "PROXMOX SENDING: ", request.getMethod().name(), uri, body);
            }
        int retryCount = 0;
        String responseContent = "";
        int statusCode = ProxmoxConstants.API_RESPONSE_CODE.NO_CONTENT.getValue();
        String reasonPhrase = "";
        // Each pass executes the same request object. It exits only by returning a response or
        // throwing.
        while (true) {
            try {
                httpResponse = httpClient.execute(httpRequest);
            } catch (Throwable t) {
                // Retry on NoHttpResponseException
                boolean canRetry = t instanceof NoHttpResponseException
                        && (this.proxyTransporterInfo != null ||
                        request.getMethod() == ProxmoxHttpRequest.REQUEST_METHOD.GET);
                // Connection drops are retried immediately, without sleeping, and share the same
                // counter as the status-based retries below.
                if (canRetry && retryCount < RETRY_COUNT) {
                    retryCount++;
                    continue; // retry
                } else {
                    throw t;
                }
            }
                responseEntity = httpResponse.getEntity();

                // The body is read fully before deciding on a retry, so it is available for
                // logging and the discarded response's stream is drained.
                responseContent = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
                statusCode = httpResponse.getCode();
                reasonPhrase = httpResponse.getReasonPhrase();
                if (debugMode && logger != null) {
                    logger.info(logPrefix + "PROXMOX RECEIVED: HTTP " + statusCode + "\r\n" + responseContent + "\r\n" + reasonPhrase);
                }

                // Check if we can try again
                if (shouldRetry(request.getUrl(), statusCode, reasonPhrase) && retryCount < RETRY_COUNT) {
                    // The counter check means that once 6 retries are used, the next response is
                    // returned whatever its status.
                    retryCount++;
                    if (debugMode && logger != null) {
                        logger.info(logPrefix + "PROXMOX RETRY SENDING AFTER: " + DEFAULT_RETRY_AFTER + ", retry count: " + retryCount);
                    }
                    // An interrupt during this sleep throws InterruptedException, which the outer
                    // handler rethrows.
                    Thread.sleep(TimeUnit.SECONDS.toMillis(DEFAULT_RETRY_AFTER));
                    continue;
                }

                // Headers are taken only from the final response; responses that triggered a retry
                // are discarded.
                Map<String, List<String>> headers = extractResponseHeaders(request.getReturnHeaders(), httpResponse);
                return new ProxmoxHttpResponse(statusCode, responseContent, headers, reasonPhrase);
            }
        } catch (Throwable t) {
            // isInterrupted does not clear the flag, so the caller still sees the thread as
            // interrupted. The original exception is replaced and not attached.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            throw t;
        } finally {
            // Runs on success and failure alike. The entity was usually drained by toString
            // already, and it stays null if execute never succeeded.
            EntityUtils.consume(responseEntity);
        }
    }


    /**
     * Keeps only the last value of each requested header. Names absent from the response are left
     * out, and with no names requested an immutable empty map is returned.
     */
    private Map<String, List<String>> extractResponseHeaders(String[] returnHeaders, CloseableHttpResponse response) {
        Map<String, List<String>> headers;
        if (returnHeaders != null && returnHeaders.length > 0) {
            headers = new HashMap<>();
            for (String headerName : returnHeaders) {
                Header header = response.getLastHeader(headerName);
                if (header != null) {
                    List<String> values = new ArrayList<>();
                    values.add(header.getValue());
                    headers.put(headerName, values);
                }
            }
        } else {
            headers = Collections.emptyMap();
        }
        return headers;
    }

    /**
     * Maps the request enum onto Apache request classes. Any value outside the four handled ones
     * throws.
     */
    private HttpUriRequestBase createHttpRequest(ProxmoxHttpRequest.REQUEST_METHOD method, String uri) throws Exception {
        HttpUriRequestBase httpRequest;
        switch (method) {
            case GET:
                httpRequest = new HttpGet(uri);
                break;
            case POST:
                httpRequest = new HttpPost(uri);
                break;
            case PUT:
                httpRequest = new HttpPut(uri);
                break;
            case DELETE:
                httpRequest = new HttpDelete(uri);
                break;
            default:
                throw new Exception("Not supported method: " + method);
        }
        return httpRequest;
    }

    /**
     * The fsfreeze checks run first, so those URLs are never retried even on overload codes. The
     * last three codes retry only when the reason phrase also contains the constant's key text.
     */
    public static boolean shouldRetry(String url, int statusCode, String reason) {
        if (url.endsWith("fsfreeze-freeze") || url.endsWith("fsfreeze-status") || url.endsWith("fsfreeze-thaw")) {
            // Freeze/thaw requests are never retried
            return false;
        }
        if (statusCode == ProxmoxConstants.API_RESPONSE_CODE.TOO_MANY_REDIRECTIONS.getValue() || statusCode == ProxmoxConstants.API_RESPONSE_CODE.SERVER_OVERLOAD.getValue()) {
            return true;
        }
        if (statusCode == ProxmoxConstants.API_RESPONSE_CODE.BROKEN_PIPE.getValue() && reason.contains(ProxmoxConstants.API_RESPONSE_CODE.BROKEN_PIPE.getKey())) {
            return true;
        }
        if (statusCode == ProxmoxConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getValue() && reason.contains(ProxmoxConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getKey())) {
            return true;
        }
        if (statusCode == ProxmoxConstants.API_RESPONSE_CODE.STORAGE_FAILED_CREATION.getValue() && reason.contains(ProxmoxConstants.API_RESPONSE_CODE.STORAGE_FAILED_CREATION.getKey())) {
            return true;
        }
        return false;
    }

    /**
     * Host and port are parsed back out of serverUrl, so a port missing from it would reach the
     * config as -1 from URI.getPort.
     */
    private HttpClientContext createHttpClient() throws IOException {

        URI uri = URI.create(this.serverUrl);

        // The same 120000 and 900000 timeout figures are repeated literally in the debug text
        // built below.
        HttpClientConfig httpClientConfig = new HttpClientConfig()
                .setHttps(true)
                .setProxyTransporter(toProxyEndpointInfo(this.proxyTransporterInfo))
                .setConnectTimeout(120000)
                .setReadTimeout(900000)
                .setServerIP(uri.getHost())
                .setServerPort(uri.getPort());

        HttpClientContext client = new HttpClientContext(httpClientConfig);

        logHttpClientCreated(client);

        return client;
    }

    private void logHttpClientCreated(HttpClientContext client) {
        if (debugMode && logger != null) {
            logger.info("Proxmox HTTPCLIENT CREATED: " + constructHttpClientDebugInfo(client));
        }
    }

    /**
     * Copies the transporter fields into the connection library's endpoint type. A null input
     * yields null, which is what the config receives when no transporter is given.
     */
    private ProxyEndpointInfo toProxyEndpointInfo(ProxyTransporterHostInfo proxyTransporterInfo) {
        if (null != proxyTransporterInfo) {
            return new ProxyEndpointInfo(
                    proxyTransporterInfo.getHost(),
                    proxyTransporterInfo.getPort(),
                    proxyTransporterInfo.getKey(),
                    proxyTransporterInfo.getFingerprint(),
                    proxyTransporterInfo.getUuid(),
                    proxyTransporterInfo.isActiveDirectConnect());
        }
        return null;
    }

    private String constructHttpClientDebugInfo(HttpClientContext client) {
        Thread thread = Thread.currentThread();
        return (this.proxyTransporterInfo == null ? "" : "proxy=" + this.proxyTransporterInfo.getHost() + ", ") +
                (client == null ? "httpClient=null" : "httpClient=" + client.hashCode()) + ", " +
                "baseUrl=" + (client.getUri() == null ? null : client.getUri().getHost()) + ", " +
                "threadId=" + thread.getId() + "/" + thread.getName() + ", " +
                "connectTimeout=" + 120000 + ", readTimeout=" + 900000;
    }

    /**
     * Masking triggers only on the exact text "password":" with no space after the colon. It
     * replaces just the top-level password property by re-serialising the parsed JSON, which can
     * reorder or reformat the logged body.
     */
    private void logOutgoingMessage(Logger logger, String logPrefix, String method, String url, String body) {
        String sanitizedMessage = body == null ? "" : body;
        if (!logPasswordsInDebugMode && sanitizedMessage.contains("\"password\":\"")) {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            obj.addProperty("password", SENSITIVE_STRING);
            sanitizedMessage = obj.toString();
        }
        logger.info(logPrefix + method + " " + url + (body == null ? "" : "\r\n" + sanitizedMessage));
    }

}
