/*
 * Subtype of ProjectileException whose two constructors just delegate to the matching parent
 * constructors.
 */
package de.norvovex.projectile;

public class LoginException extends ProjectileException {

	public LoginException() {
		super();
	}

	public LoginException( String location ) {
		super( location );
	}
}
