/*
 * Only the module list is parsed once, in the constructor; every ModuleConfig shares the same
 * Properties. The other getters read the properties on each call, so a bad number or enum name
 * fails when that getter is called, not at load time.
 */
package com.cyteto.excomm.config;

import com.cyteto.syncengine.ConflictResolution;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of the sync service, read from a properties file: the file named by the system
 * property excomm.config, else excomm.properties on the class path.
 */
public class Config {

	public static final String SYSTEM_PROPERTY = "excomm.config";

	private Properties properties;
	private List<ModuleConfig> modules = new ArrayList<ModuleConfig>();


	public Config( Properties properties ) {
		this.properties = properties;
		// For example, "a, ,b" gives modules a and b. A missing key gives no modules at all.
		for (String name : list(properties.getProperty("modules"))) {
			modules.add(new ModuleConfig(name, properties));
		}
	}


	public static Config load() {
		Properties properties = new Properties();
		String file = System.getProperty(SYSTEM_PROPERTY);
		try {
			// The system property takes precedence. A missing file throws FileNotFoundException,
			// but a missing class-path resource gives null, so the check below turns that case
			// into an IOException too.
			InputStream in = file != null
				? new FileInputStream(file)
				: Config.class.getResourceAsStream("/excomm.properties");
			if (in == null) {
				throw new IOException("excomm.properties not found");
			}
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			// Every read failure reaches the caller as an unchecked exception.
			throw new RuntimeException(ex);
		}
		return new Config(properties);
	}


	/**
	 * Base URL of the application's REST API.
	 */
	public String getProjectileUrl() {
		return properties.getProperty("projectile.url");
	}


	public String getProjectileUser() {
		return properties.getProperty("projectile.user");
	}


	public String getProjectilePassword() {
		return properties.getProperty("projectile.password");
	}


	/**
	 * Milliseconds between two scheduled syncs.
	 */
	public long getInterval() {
		// Converts seconds to milliseconds; the default "300" gives 300000. A value that is not a
		// number throws NumberFormatException.
		return Long.parseLong(properties.getProperty("interval", "300")) * 1000;
	}


	/**
	 * Used when no conflict record of the application says otherwise.
	 */
	public ConflictResolution getDefaultConflictResolution() {
		// The value must match a constant name exactly, including case, or valueOf throws.
		return ConflictResolution.valueOf(properties.getProperty("conflictResolution", "LOG"));
	}


	public List<ModuleConfig> getModules() {
		return modules;
	}


	public ModuleConfig getModule( String name ) {
		// When two modules share a name, the first one wins.
		for (ModuleConfig module : modules) {
			if (module.getName().equals(name)) {
				return module;
			}
		}
		return null;
	}


	/**
	 * Splits on commas, trims each part and drops empty ones. A null value gives an empty list.
	 */
	static List<String> list( String value ) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			for (String s : value.split(",")) {
				if (s.trim().length() > 0) {
					list.add(s.trim());
				}
			}
		}
		return list;
	}

}
