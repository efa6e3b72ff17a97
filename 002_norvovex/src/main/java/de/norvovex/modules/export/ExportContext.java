package de.norvovex.modules.export;

import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates an export context, i.e. any data
 * that has to be passed to any gateway which is not 
 * directly attached to a single document.
 * 
 * This could be a context object for batch exports.
 * 
 */
public class ExportContext {
	
	/** The properties. */
	private Map<String, Value> properties = new HashMap<String, Value>();
	
	/**
	 * Replaces the whole map, and later setProperty calls write into the map that was passed in.
	 */
	public void setProperties (Map<String, Value> properties) {
		this.properties = properties;
	}
	
	public Map<String, Value> getProperties () {
		return properties;
	}
	
	public Value getProperty (String name) {
		return properties.get (name);
	}
	
	/**
	 * Null names are ignored silently, but null values are stored.
	 */
	public void setProperty (String name, Value value) {
		if (name != null) {
			properties.put (name, value);
		}
	}

}
