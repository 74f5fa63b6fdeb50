/*
 * Pairs a parsed region URI with a list of host entries and passes each entry to a DnsResolver
 * together with the URI's host name. parseUri prints the trace and returns null on a syntax error.
 * A null host array becomes an empty one, which makes resolveHosts call nothing.
 */
package com.elmetia.qiniu.android.region;

import com.elmetia.qiniu.android.dns.DnsResolver;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * References resolved host for region url
 */
public final class HostGroup {

	public final URI uri;

	public final String[] hosts;

	public HostGroup(String url, String[] hosts) {
		this.uri = HostGroup.parseUri(url);
		this.hosts = hosts == null ? new String[0] : hosts;
	}

	public static URI parseUri(String url) {
		URI newUri = null;
		try {
			newUri = new URI(url);
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		}
		return newUri;
	}

	public void resolveHosts(DnsResolver dns) {
		for (String host : hosts) {
			dns.resolve(uri.getHost(), host);
		}
	}
}
