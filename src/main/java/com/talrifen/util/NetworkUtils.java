package com.talrifen.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Network helpers for the engine and for reading images from web addresses.
 */
public final class NetworkUtils {
	private static final String LOG_TAG = "NetworkUtils";

	private NetworkUtils() {
	}

	/**
	 * Returns the proxy the system selects for the URI as "host:port", or "" for a direct
	 * connection. The URI is urlData, or, when that has no scheme or host, protocol, host and port.
	 */
	public static String getProxyForURI(String urlData, String urlProtocol, String urlHost, int urlPort) {
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null)
			return "";

		URI uri;
		try {
			uri = new URI(urlData);
			if (uri.getScheme() == null || uri.getHost() == null)
				uri = new URI(urlProtocol, null, urlHost, urlPort, null, null, null);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, "getProxyForURI: bad uri " + urlData, e);
			return "";
		}

		List<Proxy> proxies = selector.select(uri);
		if (proxies != null) {
			for (Proxy proxy : proxies) {
				SocketAddress address = proxy.address();
				if (proxy.type() != Proxy.Type.DIRECT && address instanceof InetSocketAddress) {
					InetSocketAddress inet = (InetSocketAddress) address;
					return inet.getHostString() + ":" + inet.getPort();
				}
			}
		}
		return "";
	}

	/**
	 * Opens the resource at the address (http or https) and returns its body stream.
	 */
	public static InputStream getStreamFromWebAddress(String url) throws MalformedURLException, IOException {
		URLConnection connection = new URL(url).openConnection();
		return connection.getInputStream();
	}
}
