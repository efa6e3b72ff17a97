package com.cyteto.excomm.config;

import java.util.Properties;

/**
 * Connection to an Exchange server: EWS URL, service user and password, version name and how long
 * (ms) a created service is kept.
 */
public class ExchangeConfig {

	/**
	 * The prefix ends with a dot, e.g. "m1.exchange.", giving keys such as m1.exchange.url.
	 */
	private String prefix;
	private Properties properties;


	public ExchangeConfig( String prefix, Properties properties ) {
		this.prefix = prefix;
		this.properties = properties;
	}


	public String getUrl() {
		return properties.getProperty(prefix + "url");
	}


	public String getUser() {
		return properties.getProperty(prefix + "user");
	}


	public String getPassword() {
		return properties.getProperty(prefix + "password");
	}


	/**
	 * Name of an ExchangeVersion constant, or null for the default.
	 */
	public String getVersion() {
		return properties.getProperty(prefix + "version");
	}


	public long getKeepalive() {
		// In milliseconds, unlike the interval, which is in seconds; the default 600000 is ten
		// minutes.
		return Long.parseLong(properties.getProperty(prefix + "keepalive", "600000"));
	}

}
