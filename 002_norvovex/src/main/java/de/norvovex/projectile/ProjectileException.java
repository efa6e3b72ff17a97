/*
 * Checked exception that carries an optional message and no cause.
 */
package de.norvovex.projectile;

public class ProjectileException extends Exception {

	public ProjectileException() {
		super();
	}

	public ProjectileException( String message ) {
		super( message );
	}

}
