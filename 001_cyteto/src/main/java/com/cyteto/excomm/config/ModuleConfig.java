package com.cyteto.excomm.config;

import com.cyteto.syncengine.SyncMode;

import java.util.List;
import java.util.Properties;

/**
 * Settings of one sync module: its Exchange server, the accounts (email addresses of employees)
 * whose calendars are synced, the direction and the time window. Keys start with the module name.
 */
public class ModuleConfig {

	private String name;
	private Properties properties;
	private ExchangeConfig exchange;


	public ModuleConfig( String name, Properties properties ) {
		this.name = name;
		this.properties = properties;
		// Exchange keys are read under "<name>.exchange.".
		this.exchange = new ExchangeConfig(name + ".exchange.", properties);
	}


	public String getName() {
		return name;
	}


	public ExchangeConfig getExchange() {
		return exchange;
	}


	/**
	 * Read again from the properties on each call.
	 */
	public List<String> getAccounts() {
		return Config.list(properties.getProperty(name + ".accounts"));
	}


	public SyncMode getSyncMode() {
		// Defaults to SYNC. The value must be an exact constant name.
		return SyncMode.valueOf(properties.getProperty(name + ".syncMode", "SYNC"));
	}


	/**
	 * Any value but "true" (in any case) means false.
	 */
	public boolean getNoDeleting() {
		return Boolean.parseBoolean(properties.getProperty(name + ".noDeleting", "false"));
	}


	/**
	 * Defaults are 7 past and 30 future days; a value that is not a number throws
	 * NumberFormatException.
	 */
	public int getDaysPast() {
		return Integer.parseInt(properties.getProperty(name + ".daysPast", "7"));
	}


	public int getDaysFuture() {
		return Integer.parseInt(properties.getProperty(name + ".daysFuture", "30"));
	}

}
