/*
 * Declaration order breaks CiJob ties at equal timestamps, and lowercase names form file and
 * directory names.
 */
package de.norvovex.ci;

public enum CiJobType {

	BUILD,
	START,
	STOP,
	SHIP,
	BSMJARS,
	
}
