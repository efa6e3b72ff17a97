package de.norvovex.builder;

/**
 * A module of the distribution tree (beta/modules/NAME), used in a build when the property named
 * by its condition is true.
 */
public class Module {

	private final String name;
	private final String condition;

	/**
	 * condition names the property, not its value; it is empty when the if attribute is missing.
	 */
	public Module( String name, String condition ) {
		this.name = name;
		this.condition = condition;
	}

	public String getName() {
		return name;
	}

	public String getCondition() {
		return condition;
	}
}
