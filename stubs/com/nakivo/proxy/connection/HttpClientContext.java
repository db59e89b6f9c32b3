/*
 * Stand-in for the maker's HTTP client (com.nakivo.proxy.connection), which can't be had here:
 * a small working replacement on Apache HttpClient 5. It calls serverIP:serverPort over HTTPS (or HTTP),
 * accepts the server's self-signed certificate as Proxmox VE's default one is, applies the connect and
 * read timeouts, and goes through an HTTP proxy at the ProxyEndpointInfo's host and port when one is given.
 */
package com.nakivo.proxy.connection;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.ssl.SSLContexts;

public class HttpClientContext implements AutoCloseable {
	private final URI uri;
	private final CloseableHttpClient client;

	public HttpClientContext(HttpClientConfig config) throws IOException {
		this.uri = URI.create((config.isHttps() ? "https" : "http") + "://" + config.getServerIP() + ":" + config.getServerPort());
		SSLContext sslContext;
		try {
			sslContext = SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
		} catch (Exception e) {
			throw new IOException("Can not create the TLS context", e);
		}
		ConnectionConfig connectionConfig = ConnectionConfig.custom()
				.setConnectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
				.setSocketTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
				.build();
		RequestConfig.Builder requestConfig = RequestConfig.custom()
				.setResponseTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS);
		ProxyEndpointInfo proxy = config.getProxyTransporter();
		if (proxy != null) {
			requestConfig.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
		}
		this.client = HttpClients.custom()
				.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
						.setTlsSocketStrategy(new DefaultClientTlsStrategy(sslContext, HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE))
						.setDefaultConnectionConfig(connectionConfig)
						.build())
				.setDefaultRequestConfig(requestConfig.build())
				.build();
	}

	public CloseableHttpResponse execute(ClassicHttpRequest request) throws IOException {
		return client.execute(request);
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
