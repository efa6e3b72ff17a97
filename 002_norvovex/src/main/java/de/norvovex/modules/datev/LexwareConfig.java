/*
 * Contract for per-document-type path prefixes and a private-vehicle setting.
 */
package de.norvovex.modules.datev;

public interface LexwareConfig {
	public String getPrefix(String documentType);
	public String getPrivateVehicle();
}
